package kd.epm.far.common.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /** The full stack trace text, causes included. */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The innermost cause's class and message followed by at most maxLines of its stack frames.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder sb = new StringBuilder(cause.toString());
        StackTraceElement[] frames = cause.getStackTrace();
        for (int i = 0; i < frames.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(frames[i]);
        }
        return sb.toString();
    }
}
