/*
 * One option of an enum variable: code, display name, 1-based display order and a default flag.
 */
package kd.epm.far.business.common.variable.dto;

import java.io.Serializable;

/**
 * 枚举类型全局变量的一个枚举项
 */
public class VariableEnum implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private int dseq;
    private boolean isDefault;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    /**
     * Takes a Boolean so that a null from the data row counts as false instead of failing on
     * unboxing.
     */
    public void setIsDefault(Boolean isDefault) {
        this.isDefault = Boolean.TRUE.equals(isDefault);
    }
}
