/*
 * Holds only the model id the my-reports list opens under; it is null until set.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;

/**
 * 我的报告列表的入参：打开时所在的体系
 */
public class MyReportListInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long dmModelId;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }
}
