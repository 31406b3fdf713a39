/*
 * Serializable wrapper that carries a ReportDownloadInput into a report download task.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;

/**
 * 下载报告任务的入参
 */
public class ReportDownloadTaskInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setInput is called.
     */
    private ReportDownloadInput input;

    public ReportDownloadInput getInput() {
        return input;
    }

    public void setInput(ReportDownloadInput input) {
        this.input = input;
    }
}
