/*
 * Holds one filter on a dataset column: an operator string and the value it compares against, both
 * kept as text.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集列上的一个过滤条件：condition 为运算符（=、>=、<=、>、<），value 为比较值
 */
public class DatasetFilterVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String condition;
    private String value;

    /**
     * Leaves both fields null so bean-style setters or a deserialiser can fill them later.
     */
    public DatasetFilterVo() {
    }

    /**
     * Fills operator and value in one step, for example ("&gt;=", "100").
     */
    public DatasetFilterVo(String condition, String value) {
        this.condition = condition;
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
