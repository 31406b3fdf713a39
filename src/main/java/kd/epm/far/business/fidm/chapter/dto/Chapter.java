/*
 * A serializable value object with only getters and setters. It holds one chapter's identity, its
 * owning template and report, its catalog and permission class, its status flags, its order and
 * its content as strings.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节：基本信息、提交与启用状态、文档内容与组件
 */
public class Chapter implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * This is the template the chapter belongs to; design queries select chapters by this id.
     */
    private long templateId;
    private long reportId;
    private long catalogId;
    private long permClassId;
    private String description;
    /**
     * Commit status and the enable flag are kept as strings, as they are read from the
     * commitstatus and enable fields in chapter queries.
     */
    private String commitStatus;
    private String enable;
    /**
     * This is the ordering key; chapter lists are queried sorted by sequence, and it is 0 when
     * unset.
     */
    private int sequence;
    /**
     * Component data and document content are carried as text rather than as parsed objects, and
     * both may be null.
     */
    private String modules;
    private String docBytes;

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

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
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

    public String getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(String commitStatus) {
        this.commitStatus = commitStatus;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getModules() {
        return modules;
    }

    public void setModules(String modules) {
        this.modules = modules;
    }

    public String getDocBytes() {
        return docBytes;
    }

    public void setDocBytes(String docBytes) {
        this.docBytes = docBytes;
    }
}
