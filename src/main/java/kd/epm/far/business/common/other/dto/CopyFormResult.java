/*
 * Reports what copyData created: the copy type, the id read back after saving, and the number and
 * name that were stored.
 */
package kd.epm.far.business.common.other.dto;

import java.io.Serializable;

/**
 * 通用复制的结果：复制出的数据
 */
public class CopyFormResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private Long newId;
    /**
     * Trimmed and validated values, the same ones written to the copy.
     */
    private String newNumber;
    private String newName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public String getNewNumber() {
        return newNumber;
    }

    public void setNewNumber(String newNumber) {
        this.newNumber = newNumber;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
