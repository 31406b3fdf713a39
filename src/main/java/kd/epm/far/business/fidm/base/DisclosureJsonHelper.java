/*
 * Reads values out of JSON event arguments with fastjson. Text is parsed into a JSONObject, and
 * values are read with a fallback whose type also picks the conversion; nested objects and arrays
 * are read one level down. Before JSON is sent out, convertLongToStringFromJson rewrites Long
 * values as strings in place.
 */
package kd.epm.far.business.fidm.base;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

/**
 * Vue 事件参数（JSON）的读取
 */
public class DisclosureJsonHelper {

    /**
     * 文本转 JSON 对象；空文本或非对象时为 null
     */
    public static JSONObject convert(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        Object json = JSON.parse(text);
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    /**
     * 取值并转为缺省值的类型；对象为空、无此键或值为空时返回缺省值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(JSONObject json, String key, T defaultValue) {
        // An empty string counts as missing, so {"n":""} with default 5 returns 5.
        if (json == null || json.get(key) == null || "".equals(json.get(key))) {
            return defaultValue;
        }
        Object value = json.get(key);
        // The default's class picks the fastjson getter; for example, {"id":"42"} with default 0L
        // gives 42L. A null default, or a default of any other type, returns the raw stored value.
        if (defaultValue instanceof Long) {
            return (T) json.getLong(key);
        } else if (defaultValue instanceof Integer) {
            return (T) json.getInteger(key);
        } else if (defaultValue instanceof Boolean) {
            return (T) json.getBoolean(key);
        } else if (defaultValue instanceof String) {
            return (T) json.getString(key);
        }
        return (T) value;
    }

    /**
     * 取下级对象中的值
     */
    public static <T> T getValue(JSONObject json, String parentKey, String key, T defaultValue) {
        if (json == null || !(json.get(parentKey) instanceof JSONObject)) {
            return defaultValue;
        }
        return getValue(json.getJSONObject(parentKey), key, defaultValue);
    }

    /**
     * 下级对象中的数组；没有时为空数组
     */
    public static JSONArray getJSONArray(JSONObject json, String parentKey, String key) {
        JSONObject parent = json == null ? null : json.getJSONObject(parentKey);
        JSONArray array = parent == null ? null : parent.getJSONArray(key);
        // When nothing is found, the empty array returned is a new object not attached to json, so
        // adding to it changes nothing in json.
        return array == null ? new JSONArray() : array;
    }

    /**
     * 长整数转为文本（前端不能精确表示长整数），逐层处理
     */
    public static void convertLongToStringFromJson(Object json) {
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                // Only Long values change; Integer values stay numbers. Values are replaced inside
                // the same map and array, so the caller's object itself is modified, and nested
                // objects and arrays are handled by recursion.
                if (entry.getValue() instanceof Long) {
                    entry.setValue(entry.getValue().toString());
                } else {
                    convertLongToStringFromJson(entry.getValue());
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i) instanceof Long) {
                    array.set(i, array.get(i).toString());
                } else {
                    convertLongToStringFromJson(array.get(i));
                }
            }
        }
    }

    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * 文本转为给定类型的对象；空文本为 null
     */
    public static <T> T convert(String text, Class<T> type) {
        return StringUtils.isEmpty(text) ? null : JSON.parseObject(text, type);
    }
}
