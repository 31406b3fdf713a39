/*
 * Serializable result of a client API call holding a success flag, a message and a data payload.
 * The data constructor sets success and leaves message null, while the two-argument constructor
 * leaves data null and serves failures in this code.
 */
package kd.epm.far.business.epmclient.dto;

import java.io.Serializable;

/**
 * 客户端接口的输出：是否成功、提示与数据
 */
public class EpmApiOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object data;

    /**
     * Starts as not successful, with null message and data, until the setters fill it in.
     */
    public EpmApiOutput() {
    }

    public EpmApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public EpmApiOutput(Object data) {
        this.success = true;
        this.data = data;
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
