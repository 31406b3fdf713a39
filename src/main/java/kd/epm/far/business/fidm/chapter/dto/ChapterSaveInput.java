/*
 * A mutable input bag for saving a chapter into the chapter library. Unlike the other chapter
 * DTOs, it uses boxed Longs, so every id can be null, and it is not Serializable.
 */
package kd.epm.far.business.fidm.chapter.dto;

import kd.epm.far.business.common.enums.OpenWordEnum;

/**
 * 章节存入章节库的入参
 */
public class ChapterSaveInput {
    private Long dmModelId;
    private Long chapterId;
    /**
     * It is kept alongside chapterId, so one save can refer to two chapters; either may be null.
     */
    private Long oldChapterId;
    private Long catalogId;
    private Long permClassId;
    /**
     * Description and name are typed Object, so callers may pass any value, not only strings, and
     * consumers must convert them.
     */
    private Object description;
    private Object name;
    private String number;
    /**
     * This is the word editing mode from OpenWordEnum, whose WPSPLUGIN type elsewhere selects the
     * WPS plugin pages instead of the web ones.
     */
    private OpenWordEnum saveWordType;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getOldChapterId() {
        return oldChapterId;
    }

    public void setOldChapterId(Long oldChapterId) {
        this.oldChapterId = oldChapterId;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public OpenWordEnum getSaveWordType() {
        return saveWordType;
    }

    public void setSaveWordType(OpenWordEnum saveWordType) {
        this.saveWordType = saveWordType;
    }
}
