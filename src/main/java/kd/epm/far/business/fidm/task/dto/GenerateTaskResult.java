/*
 * Serializable result of a report generation task, holding a success flag, a message, the task
 * input and a list of GenerateResult entries.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.fidm.report.dto.GenerateResult;

/**
 * 生成报告任务的结果
 */
public class GenerateTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as TRUE, so a result counts as successful unless a caller sets it to false.
     */
    private Boolean success = Boolean.TRUE;
    private String message;
    private GenerateTaskInput input;
    /**
     * Starts as an empty list, so callers can add to getResult() directly; setResult replaces the
     * list and may set it to null.
     */
    private List<GenerateResult> result = new ArrayList<>();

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

    public GenerateTaskInput getInput() {
        return input;
    }

    public void setInput(GenerateTaskInput input) {
        this.input = input;
    }

    public List<GenerateResult> getResult() {
        return result;
    }

    public void setResult(List<GenerateResult> result) {
        this.result = result;
    }
}
