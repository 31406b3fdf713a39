package kd.epm.far.common.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LongUtil {

    private LongUtil() {
    }

    /**
     * A number, or the text of a whole number, as Long. null and blank text give 0; other text
     * that is not a whole number throws NumberFormatException.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /** True when the value reads as a whole number above 0 (an id). */
    public static boolean isvalidLong(Object value) {
        try {
            return toLong(value) > 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidLong(Object value) {
        return isvalidLong(value);
    }

    public static List<Long> toLongList(Collection<?> values) {
        List<Long> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(toLong(value));
        }
        return result;
    }
}
