package kd.epm.far.common.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the application; the message may hold %s places for the exception's arguments.
 */
public class FiBcmErrorCode {

    private FiBcmErrorCode() {
    }

    /** The error code with its message; an unknown code is its own message. */
    public static ErrorCode create(String code) {
        String message;
        if ("fi.bcm.importFailed".equals(code)) {
            message = ResManager.loadKDString("导入失败：%s", "FiBcmErrorCode_0", "epm-far-formplugin");
        } else {
            message = code;
        }
        return new ErrorCode(code, message);
    }
}
