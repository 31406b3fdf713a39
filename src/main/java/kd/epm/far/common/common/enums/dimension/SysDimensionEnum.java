/*
 * Gives each system dimension's number; DataType's number is the same as its constant name.
 */
package kd.epm.far.common.common.enums.dimension;

/**
 * System dimensions of a model.
 */
public enum SysDimensionEnum {
    DataType("DataType");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
