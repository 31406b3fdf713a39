// Stand-in of the host platform: messages appended to an import log, kept in memory by log id.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImportLogHelper {

    private static final Map<String, List<String>> LOGS = new ConcurrentHashMap<>();

    public static void append(Object logId, String message) {
        LOGS.computeIfAbsent(String.valueOf(logId), k -> new ArrayList<>()).add(message);
    }

    public static List<String> get(Object logId) {
        return LOGS.getOrDefault(String.valueOf(logId), new ArrayList<>());
    }
}
