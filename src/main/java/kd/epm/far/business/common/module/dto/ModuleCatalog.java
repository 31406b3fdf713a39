/*
 * Serializable holder for one component catalog as read by ModuleServiceHelper.getCatalogs, with
 * the parent given by id so callers can rebuild the tree.
 */
package kd.epm.far.business.common.module.dto;

import java.io.Serializable;

/**
 * 组件分类（fidm_modulecatalog）
 */
public class ModuleCatalog implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * 0 marks a root, the parent value addCatalogRoot writes.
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
