/*
 * Formula settings applied to every generated report: which component types to recalculate and how
 * to scale and round their amounts.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 生成报告时组件的计算设置：重算的组件类型、单位、是否控制小数位与位数
 */
public class GenerateInputFormular implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null means every component type is recalculated; an empty list means none is.
     */
    private List<String> moduleRange;
    /**
     * Parsed as an integer and used as an index into UNIT_DIGITS, so it must be one of "0" to "4".
     */
    private String unit;
    private boolean decimalEnable;
    private int decimal;

    public List<String> getModuleRange() {
        return moduleRange;
    }

    public void setModuleRange(List<String> moduleRange) {
        this.moduleRange = moduleRange;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isDecimalEnable() {
        return decimalEnable;
    }

    public void setDecimalEnable(boolean decimalEnable) {
        this.decimalEnable = decimalEnable;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }
}
