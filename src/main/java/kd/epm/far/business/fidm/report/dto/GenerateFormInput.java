/*
 * Carries the model id, template id and operation type into the report generation page through
 * plain getters and setters; every field starts null, and operType is an unchecked string.
 */
package kd.epm.far.business.fidm.report.dto;

/**
 * 生成报告页的入参
 */
public class GenerateFormInput {
    private Long dmModelId;
    private Long templateId;
    private String operType;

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

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
