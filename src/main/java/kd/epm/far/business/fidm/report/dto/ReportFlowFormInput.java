/*
 * Names the report ids one flow action applies to and that action's button key; reports starts as
 * an empty list, operType as null.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报告流程确认页的入参：报告与操作（按钮标识）
 */
public class ReportFlowFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> reports = new ArrayList<>();
    private String operType;

    public List<Long> getReports() {
        return reports;
    }

    public void setReports(List<Long> reports) {
        this.reports = reports;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }
}
