/*
 * Serializable reply of a client API: a success flag plus an untyped payload.
 */
package kd.epm.far.formplugin.epmclient.dto;

import java.io.Serializable;

/**
 * 客户端接口的应答：是否成功与返回数据（失败时为提示）
 */
public class ApiResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a response counts as successful unless a caller sets it to false.
     */
    private boolean success = true;
    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
