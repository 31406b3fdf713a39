/*
 * Serializable client-side report with its basic fields, the template it was built from, its
 * permission class and its chapters. It carries the same fields as ReportSimple plus permClassId
 * and the chapter list.
 */
package kd.epm.far.business.epmclient.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户端的报告：基本信息与章节
 */
public class Report implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long templateId;
    private String status;
    private long permClassId;
    /**
     * Starts as an empty mutable list, so chapters can be added without a null check.
     */
    private List<kd.epm.far.business.fidm.chapter.dto.ChapterSimple> chapters = new ArrayList<>();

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

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    /**
     * Returns the held list itself, so adding to it changes this report.
     */
    public List<kd.epm.far.business.fidm.chapter.dto.ChapterSimple> getChapters() {
        return chapters;
    }

    /**
     * Replaces the list reference; passing null makes getChapters return null.
     */
    public void setChapters(List<kd.epm.far.business.fidm.chapter.dto.ChapterSimple> chapters) {
        this.chapters = chapters;
    }
}
