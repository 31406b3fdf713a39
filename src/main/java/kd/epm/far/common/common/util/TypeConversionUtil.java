package kd.epm.far.common.common.util;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Field values of a data model as plain types.
 */
public class TypeConversionUtil {

    private TypeConversionUtil() {
    }

    /** The field's value as text; null when empty. */
    public static String getStringValue(String key, IDataModel model) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    /** The field's value as a whole number; null when empty. */
    public static Integer getIntValue(String key, IDataModel model) {
        Object value = model.getValue(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.isEmpty() ? null : Integer.valueOf(text);
    }
}
