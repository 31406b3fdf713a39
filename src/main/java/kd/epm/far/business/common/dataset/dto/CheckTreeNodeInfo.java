/*
 * Serializable holder for a node checked on a dimension tree: its id, text, parent id and whether
 * it is a parent. The fields are public and also reachable through getters and setters, and both
 * routes read and write the same storage.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 维度树上勾选的节点（前端传回的 id、text、parentid、isParent）
 */
public class CheckTreeNodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String text;
    public String parentid;
    /**
     * The accessors for this flag are named isParent and setIsParent.
     */
    public boolean isParent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }
}
