/*
 * Carries the state the report edit and view page opens with. chapterPermMap is keyed by chapter
 * id and defaults to an empty LinkedHashMap, so it iterates in insertion order and a chapter put
 * twice keeps its last permission; the permission values are plain strings whose meaning is set by
 * callers.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报告编辑、查看页的入参：体系、报告、报告与各章节的权限、报告是否可编辑
 */
public class ReportEditFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;
    private Long reportId;
    private String reportPerm;
    private Map<Long, String> chapterPermMap = new LinkedHashMap<>();
    private boolean edit;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportPerm() {
        return reportPerm;
    }

    public void setReportPerm(String reportPerm) {
        this.reportPerm = reportPerm;
    }

    public Map<Long, String> getChapterPermMap() {
        return chapterPermMap;
    }

    public void setChapterPermMap(Map<Long, String> chapterPermMap) {
        this.chapterPermMap = chapterPermMap;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
