// Stand-in of the host platform: collects the messages of an import by row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> logs = new ArrayList<>();

    public ImportLogger log(Integer row, String message) {
        logs.add(row == null ? message : row + ": " + message);
        return this;
    }

    public List<String> getLogs() {
        return logs;
    }
}
