// Stand-in of the host platform: one step ("resolveExcel", "importData") of an import task.
package kd.bos.form.plugin.impt;

import kd.bos.context.RequestContext;

public class ImportDataTask implements Runnable {
    private final ImportConfig conf;
    private final String step;

    public ImportDataTask(RequestContext rc, ImportConfig conf, String step) {
        this.conf = conf;
        this.step = step;
    }

    @Override
    public void run() {
        conf.getPlugin().runStep(step);
    }

    /** Page cache key of the import log of a bill form's import on a page. */
    public static String getCacheKey(String billFormId, String pageId) {
        return "import_log_" + billFormId + "_" + pageId;
    }
}
