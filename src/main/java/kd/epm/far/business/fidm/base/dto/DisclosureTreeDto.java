/*
 * Plain node record for a catalog tree. A node is linked to its parent through parentId and
 * ordered among its siblings by sequence, which DisclosureTreeHelper reads to build and search
 * trees.
 */
package kd.epm.far.business.fidm.base.dto;

/**
 * 目录树节点（模板分类、章节库分类）
 */
public class DisclosureTreeDto {
    private String id;
    /**
     * An empty value or "0" marks a root for DisclosureTreeHelper.getRoot.
     */
    private String parentId;
    private String number;
    private String name;
    /**
     * An int, so an unset sequence is 0 and sorts before any positive sequence.
     */
    private int sequence;
    private String permClassType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getPermClassType() {
        return permClassType;
    }

    public void setPermClassType(String permClassType) {
        this.permClassType = permClassType;
    }

    private String type;
    private String icon;

    /**
     * 节点类型：catalog 分类，template 模板
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
