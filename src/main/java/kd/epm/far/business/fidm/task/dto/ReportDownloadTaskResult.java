/*
 * Serializable outcome of a report download task: a success flag, a message and a
 * ReportDownloadResult.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadResult;

/**
 * 下载报告任务的结果
 */
public class ReportDownloadTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to TRUE, so the result reads as successful unless a caller sets it to false;
     * message and result stay null until they are set.
     */
    private Boolean success = Boolean.TRUE;
    private String message;
    private ReportDownloadResult result;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ReportDownloadResult getResult() {
        return result;
    }

    public void setResult(ReportDownloadResult result) {
        this.result = result;
    }
}
