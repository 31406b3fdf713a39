/*
 * Small static helpers for converting values and strings: Long conversion that delegates to
 * LongUtil, a case-insensitive membership test, a Chinese-initials transliteration and list
 * conversion. toPinYinString sends each non-ASCII character through pinYinInitial, which encodes
 * it as GB2312 and finds the range its two-byte code falls into.
 */
package kd.epm.far.business.fidm.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.epm.far.common.common.util.LongUtil;

/**
 * 类型与集合的小工具
 */
public class TypeUtils {

    /**
     * 转为 Long；null 或空白为 0
     */
    public static Long convertToLong(Object value) {
        return LongUtil.toLong(value);
    }

    public static Long convertValueToLong(Object value) {
        return convertToLong(value);
    }

    /**
     * 集合中是否有与 value 相等（不区分大小写）的文本
     */
    public static boolean containsIgnore(Collection<String> values, String value) {
        if (values == null || value == null) {
            return false;
        }
        for (String item : values) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 汉字换为拼音首字母（按 GB2312 一级汉字的拼音顺序），其他字符不变；如“张三 A1”为“ZS A1”
     */
    public static String toPinYinString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Characters below 0x80 are copied as they are; only the others are looked up, and a
            // character the lookup cannot place also comes back unchanged.
            sb.append(c < 0x80 ? c : pinYinInitial(c));
        }
        return sb.toString();
    }

    /**
     * Ascending range starts, one more than there are letters: range i runs from GB_STARTS[i] up
     * to but not including GB_STARTS[i + 1] and maps to GB_INITIALS[i].
     */
    private static final int[] GB_STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
            0xD4D1, 0xD7FA};
    private static final char[] GB_INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

    private static char pinYinInitial(char c) {
        byte[] bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        if (bytes.length != 2) {
            return c;
        }
        // The two bytes are joined high byte first; the & 0xFF keeps the signed Java bytes from
        // sign-extending into the high bits.
        int code = (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
        for (int i = GB_INITIALS.length - 1; i >= 0; i--) {
            if (code >= GB_STARTS[i] && code < GB_STARTS[i + 1]) {
                return GB_INITIALS[i];
            }
        }
        return c;
    }

    public static String convertToString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * values must not be null, since its length sizes the list; each element is converted on its
     * own and the order is kept.
     */
    public static List<Long> convertValueToLongList(Object[] values) {
        List<Long> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(convertToLong(value));
        }
        return list;
    }
}
