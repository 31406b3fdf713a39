/*
 * Converts between JSON strings and objects, logging each IOException and rethrowing it as an
 * unchecked exception. cast delegates to the platform JSONUtils, while toString uses one shared
 * Jackson ObjectMapper that switches indentation on for a call and back off in finally.
 */
package kd.epm.far.formplugin.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class SilentJSONUtils {
    protected static final Log LOG = LogFactory.getLog(SilentJSONUtils.class);
    /**
     * The one mapper is reused by every toString call, and the indent flag is the only setting the
     * code changes on it.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static <T> T cast(String source, Class<T> type) {
        try {
            return (T) JSONUtils.cast(source, type, false);
        } catch (IOException e) {
            LOG.error(e);
            // The message carries the source text and the target type's simple name, and the
            // IOException is kept as the cause.
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("反序列化字符串失败: %1$s, with type: %2$s", "SilentJSONUtils_0", ImportMsgUtils.CUR_APP, new Object[0]),
                            source, type.getSimpleName()),
                    e);
        }
    }

    public static String toString(Object source) {
        // Gives compact output without indentation.
        return toString(source, false);
    }

    public static String toString(Object source, boolean indent) {
        try {
            if (indent) {
                mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            }

            String result = mapper.writeValueAsString(source);
            return result;
        } catch (IOException e) {
            LOG.error("cast source object toString error", e);
            throw new RuntimeException(e);
        } finally {
            if (indent) {
                // This reset runs even when writing fails, so later calls start without
                // indentation.
                mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
            }

        }

    }
}
