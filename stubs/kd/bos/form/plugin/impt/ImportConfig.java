// Stand-in of the host platform: the import task of a plain (non batch) import plug-in: the platform's own batch import.
package kd.bos.form.plugin.impt;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

public class ImportConfig {
    private final BatchImportPlugin plugin;

    public ImportConfig(IFormView view, ImportContext ctx) {
        plugin = new BatchImportPlugin().setContext(RequestContext.get(), ctx, Arrays.asList("resolveExcel", "importData"));
    }

    public BatchImportPlugin getPlugin() {
        return plugin;
    }
}
