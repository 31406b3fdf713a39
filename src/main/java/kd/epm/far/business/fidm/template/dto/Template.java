/*
 * Holds one report template record as a serializable mutable bean: id, number, name, owning
 * catalog id, permission class id, description, status text and the ids of its chapters. The long
 * ids are primitives and read 0 when unset.
 */
package kd.epm.far.business.fidm.template.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告模板（fidm_template）
 */
public class Template implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long catalogId;
    private long permClassId;
    private String description;
    private String status;
    /**
     * Starts as an empty list so chapter ids can be added directly; getChapterIds returns this
     * list itself, and setChapterIds swaps in the caller's list, null included.
     */
    private List<Long> chapterIds = new ArrayList<>();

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

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Long> getChapterIds() {
        return chapterIds;
    }

    public void setChapterIds(List<Long> chapterIds) {
        this.chapterIds = chapterIds;
    }
}
