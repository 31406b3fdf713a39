/*
 * A serializable value object for a chapter-library category, with getters and setters only. It
 * holds identity, a parent link, a permission class, a description and an ordering value.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节库分类（fidm_chaptergroup）
 */
public class ChapterCatalog implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * This is the id of the parent category; as a primitive long, an unset parent reads as 0.
     */
    private long parentId;
    private long permClassId;
    private String description;
    /**
     * This is the ordering value, 0 when unset.
     */
    private int sequence;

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

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
