/*
 * Holds one pivot-table column as a serializable bean: its number, its name and a flag marking a
 * value column. PivotModel carries a list of these as its meta.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;

/**
 * 透视表的列：编码、名称，以及是否为值（度量）列
 */
public class ColsField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * True marks a value (measure) column. The no-arg constructor leaves it false, so a bean built
     * that way and filled by setters is a plain column until setValue(true) is called.
     */
    private boolean value;

    public ColsField() {
    }

    public ColsField(String number, String name, boolean value) {
        this.number = number;
        this.name = name;
        this.value = value;
    }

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

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
