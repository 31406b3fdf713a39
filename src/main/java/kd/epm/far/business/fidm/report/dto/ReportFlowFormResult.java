/*
 * Echoes the flow request and splits its reports by outcome: successResult lists the ids that went
 * through, errorResult maps each failed id to its reason. Both start empty; the LinkedHashMap
 * keeps failures in insertion order, and a second reason for the same id replaces the first.
 */
package kd.epm.far.business.fidm.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报告流程确认页返回：成功的报告与各失败报告的原因
 */
public class ReportFlowFormResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private ReportFlowFormInput input;
    private List<Long> successResult = new ArrayList<>();
    private Map<Long, String> errorResult = new LinkedHashMap<>();

    public ReportFlowFormInput getInput() {
        return input;
    }

    public void setInput(ReportFlowFormInput input) {
        this.input = input;
    }

    public List<Long> getSuccessResult() {
        return successResult;
    }

    public void setSuccessResult(List<Long> successResult) {
        this.successResult = successResult;
    }

    public Map<Long, String> getErrorResult() {
        return errorResult;
    }

    public void setErrorResult(Map<Long, String> errorResult) {
        this.errorResult = errorResult;
    }
}
