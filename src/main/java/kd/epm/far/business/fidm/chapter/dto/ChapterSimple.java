/*
 * A serializable list row for a chapter, with getters and setters only. It holds identity, the
 * owning template and report, the order, the commit and enable status, and a write-permission
 * flag.
 */
package kd.epm.far.business.fidm.chapter.dto;

import java.io.Serializable;

/**
 * 章节列表项
 */
public class ChapterSimple implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long templateId;
    private long reportId;
    /**
     * This is the position used for ordering; it is 0 when unset.
     */
    private int sequence;
    private String commitStatus;
    private String enable;
    /**
     * As a primitive boolean, it defaults to false when never set.
     */
    private boolean writePermission;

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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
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

    public boolean isWritePermission() {
        return writePermission;
    }

    public void setWritePermission(boolean writePermission) {
        this.writePermission = writePermission;
    }
}
