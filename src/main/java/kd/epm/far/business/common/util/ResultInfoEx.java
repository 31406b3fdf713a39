/*
 * Typed counterpart of ResultInfo with no setters: its state is fixed once by either the success
 * or the fail factory.
 */
package kd.epm.far.business.common.util;

import java.io.Serializable;

/**
 * 带类型数据的业务结果
 */
public class ResultInfoEx<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private T data;

    public static <T> ResultInfoEx<T> success(T data) {
        ResultInfoEx<T> info = new ResultInfoEx<>();
        info.data = data;
        return info;
    }

    /**
     * T is inferred at the call site, so a failure fits wherever any ResultInfoEx<T> is expected;
     * data stays null and success is false.
     */
    public static <T> ResultInfoEx<T> fail(String message) {
        ResultInfoEx<T> info = new ResultInfoEx<>();
        info.success = false;
        info.message = message;
        return info;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
