/*
 * Example: cropNameString("abcdef", 4) gives "abcd..."; null or short names come back unchanged,
 * and a cropped result is three characters longer than maxLength.
 */
package kd.epm.far.business.common.util;

/**
 * 名称截断
 */
public class StringLengthUtil {

    /**
     * 超过 maxLength 个字符的名称截断并以 "..." 结尾
     */
    public static String cropNameString(String name, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        return name.substring(0, maxLength) + "...";
    }
}
