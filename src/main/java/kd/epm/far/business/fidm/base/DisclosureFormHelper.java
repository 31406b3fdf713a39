/*
 * Passes an input object from an opening form to the opened form. The object is stored as JSON
 * under one custom-parameter key, and getFormInputParam parses it back into a given class. The
 * other methods convert loosely typed control values to boolean, string, long, int or combo text
 * with fixed fallbacks, and turn a QFilter list into JSON text and back.
 */
package kd.epm.far.business.fidm.base;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 表单之间传递的入参：打开方把入参对象以 JSON 放在自定义参数中，被打开的表单按类型取回；表单控件值的转换
 */
public class DisclosureFormHelper {

    private static final String FORM_INPUT = "formInputParam";

    public static FormShowParameter createFormParam(Object input) {
        FormShowParameter parameter = new FormShowParameter();
        // getFormInputParam reads the same key, so the two methods must be used as a pair.
        parameter.setCustomParam(FORM_INPUT, JSON.toJSONString(input));
        return parameter;
    }

    /**
     * @param required 为 true 时缺少入参抛出异常，否则返回 null
     */
    public static <T> T getFormInputParam(IFormView view, Class<T> clazz, boolean required) {
        Object input = view.getFormShowParameter().getCustomParam(FORM_INPUT);
        if (input == null) {
            if (required) {
                throw new KDBizException(ResManager.loadKDString("缺少表单入参。", "DisclosureFormHelper_0", "epm-far-business"));
            }
            return null;
        }
        // Parses the value's toString() text, so the value must be the JSON text that
        // createFormParam stored.
        return JSON.parseObject(input.toString(), clazz);
    }

    /**
     * 表单在别的应用中打开时（服务应用不同于表单的应用），按服务应用处理
     */
    public static void resetAppId(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String serviceAppId = parameter.getServiceAppId();
        if (serviceAppId != null && !serviceAppId.isEmpty() && !serviceAppId.equals(parameter.getAppId())) {
            parameter.setAppId(serviceAppId);
        }
    }

    public static boolean getFormControlValueBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Accepts a Boolean, the text "true" in any letter case, or "1". So "TRUE" is true, while
        // "yes", "0" and null are false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static String getFormControlValueStr(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 控件值转长整数：基础资料取其属性，数字、文本直接转换；空值为 0
     */
    public static Long getFormControlValueLong(Object value, String propertyName) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong(propertyName);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null or empty text gives 0. Any other text must be a whole number: "12" gives 12, and
        // "1.5" throws NumberFormatException.
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    /**
     * 下拉控件值；空值取默认值
     */
    public static String getFormControlValueCombo(Object value, String defaultValue) {
        return value == null || value.toString().isEmpty() ? defaultValue : value.toString();
    }

    /**
     * 整数控件值；空值或不是数字时取默认值
     */
    public static int getFormControlValueInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // A Number is truncated, so 3.9 gives 3. Text is trimmed first, so " 12 " gives 12,
            // while "1.5" falls back to defaultValue.
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 过滤条件存入页面缓存的文本（JSON 数组，每项一个条件的序列化文本）
     */
    public static String toSerializedString(List<QFilter> filters) {
        // Each filter becomes its own serialized string inside a JSON array. fromSerializedString
        // reverses this item by item and keeps the order.
        List<String> items = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            items.add(filter.toSerializedString());
        }
        return JSON.toJSONString(items);
    }

    public static List<QFilter> fromSerializedString(String text) {
        List<QFilter> filters = new ArrayList<>();
        for (String item : JSON.parseArray(text, String.class)) {
            filters.add(QFilter.fromSerializedString(item));
        }
        return filters;
    }
}
