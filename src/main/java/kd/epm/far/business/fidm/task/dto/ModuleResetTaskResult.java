/*
 * Serializable outcome of a module recalculation task: a success flag, a message and the result as
 * a fastjson JSONObject.
 */
package kd.epm.far.business.fidm.task.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 组件重新计算任务的结果：章节、重算后的组件与文件地址
 */
public class ModuleResetTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to TRUE, so only an explicit setSuccess(false) marks a failure.
     */
    private Boolean success = Boolean.TRUE;
    private String message;
    /**
     * Null until set; its keys are whatever the producing code puts in.
     */
    private JSONObject result;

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

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
