package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * 要生成的一份报告
 */
public class GenerateInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    private Long templateId;
    private String reportName;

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
}
