/*
 * Formats and parses dates with a caller-given SimpleDateFormat pattern, building a fresh
 * formatter on every call so no formatter instance is shared between threads.
 */
package kd.epm.far.common.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    private DateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
