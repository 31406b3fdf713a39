/*
 * Gathers the variables a dataset uses and the dimension short numbers used in single-value ($Cur)
 * and multi-value ($Curs) form. Unlike the other DTOs in this package, it does not implement
 * Serializable.
 */
package kd.epm.far.business.common.dataset.dto;

import java.util.List;
import java.util.Map;

/**
 * 数据集用到的变量，以及单值维度（$Cur）和多值维度（$Curs）的维度简码
 */
public class DatasetVarAndDim {

    /**
     * Each variable is an untyped key-to-value map; its keys depend on whoever fills the list.
     */
    private List<Map<String, Object>> variableList;
    /**
     * Both short-number lists stay null until set; the class never creates them.
     */
    private List<String> curShortNumberList;
    private List<String> cursShortNumberList;

    public List<Map<String, Object>> getVariableList() {
        return variableList;
    }

    public void setVariableList(List<Map<String, Object>> variableList) {
        this.variableList = variableList;
    }

    public List<String> getCurShortNumberList() {
        return curShortNumberList;
    }

    public void setCurShortNumberList(List<String> curShortNumberList) {
        this.curShortNumberList = curShortNumberList;
    }

    public List<String> getCursShortNumberList() {
        return cursShortNumberList;
    }

    public void setCursShortNumberList(List<String> cursShortNumberList) {
        this.cursShortNumberList = cursShortNumberList;
    }
}
