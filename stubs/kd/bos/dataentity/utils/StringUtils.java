// Stand-in of the host platform: string checks.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {

    /** Null, or a value whose text is only blanks. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
