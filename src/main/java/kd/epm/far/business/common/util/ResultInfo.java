/*
 * Mutable success, message and data result returned by validators and services. A fresh instance
 * counts as a success with a null message and null data; fail() clears success and sets the
 * message.
 */
package kd.epm.far.business.common.util;

import java.io.Serializable;

/**
 * 业务校验结果
 */
public class ResultInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so success() needs no setter calls.
     */
    private boolean success = true;
    private String message;
    /**
     * Untyped payload; VariableService.saveVariable puts the saved variable id here as a Long, so
     * callers must cast it.
     */
    private Object data;

    public static ResultInfo success() {
        return new ResultInfo();
    }

    public static ResultInfo fail(String message) {
        ResultInfo info = new ResultInfo();
        info.setSuccess(false);
        info.setMessage(message);
        return info;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
