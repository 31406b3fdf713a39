// Stand-in of the host platform: string checks and conversions.
package kd.bos.util;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Null or the text "null" (blank counts too). */
    public static boolean isNull(String s) {
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text of a value, "" for null. */
    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }
}
