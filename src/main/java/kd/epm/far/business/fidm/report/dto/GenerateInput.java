/*
 * Describes one report to create; DisclosureTaskHepler.generate copies these values onto a new
 * fidm_report record and then copies the template's chapters under it.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.business.common.model.dto.DimMemberInfo;

/**
 * 要生成的一份报告
 */
public class GenerateInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    private Long templateId;
    private String reportName;
    private int desq;
    /**
     * Saved inverted in the report's isedit field: true becomes "0", false becomes "1".
     */
    private boolean edit;
    /**
     * When null, generate stamps the current time instead.
     */
    private Date createTime;
    /**
     * Keyed by dimension number; generate turns each key into a report field name and stores the
     * member's id there, skipping keys with no matching field. LinkedHashMap keeps keys in
     * insertion order.
     */
    private Map<String, DimMemberInfo> members = new LinkedHashMap<>();
    private Long entityId;
    /**
     * Null or 0 skips writing the permission-class records, though the value is still set on the
     * report.
     */
    private Long permClassId;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Map<String, DimMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(Map<String, DimMemberInfo> members) {
        this.members = members;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }
}
