// Stand-in of the host platform: null-safe string checks.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}
