// Stand-in of the host platform: JSON text to a typed value.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

    public static <T> T cast(String source, Class<T> type, boolean failOnUnknownProperties) throws IOException {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties)
                .readValue(source, type);
    }
}
