/*
 * Mutable bean for one formula scheme: id, number, name and parent id.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 公式方案（fidm_cslscheme）
 */
public class CslScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * A primitive long, so a scheme with no parent set reads as 0, never null.
     */
    private long parentId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
