/*
 * Returns the id of one saved fidm_report record; generateDispatch collects one per GenerateInput,
 * in input order.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * 生成的一份报告
 */
public class GenerateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportId;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
