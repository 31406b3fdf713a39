/*
 * Builds the JSONObject replies sent to Vue controls. Success and error replies both carry the
 * type's string form and primaryKey; they differ in the success flag and in carrying data or a
 * message.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSONObject;

/**
 * 发给 Vue 控件的数据：{type, data, primaryKey}；出错时 {type, success: false, message}
 */
public class DisclosureVueHelper {

    public static Object getPropsDataResult(DisclosureConstants.PropsDataType type) {
        // Shorthand that sends null data and an empty primaryKey.
        return getPropsDataResult(type, null, "");
    }

    public static Object getPropsDataResult(DisclosureConstants.PropsDataType type, Object data, String primaryKey) {
        JSONObject result = new JSONObject();
        result.put("type", type.toString());
        result.put("success", true);
        result.put("data", data);
        result.put("primaryKey", primaryKey);
        return result;
    }

    public static Object getErrorResult(DisclosureConstants.PropsDataType type, String message, String primaryKey) {
        JSONObject result = new JSONObject();
        result.put("type", type.toString());
        result.put("success", false);
        result.put("message", message);
        result.put("primaryKey", primaryKey);
        return result;
    }
}
