package kd.epm.far.common.common.log.oplog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Writes operation log entries ("who did what, with which result") to the platform log, one line
 * per entry.
 */
public class AnalysisOpLogHelper {
    private static final Log LOG = LogFactory.getLog(AnalysisOpLogHelper.class);

    private AnalysisOpLogHelper() {
    }

    /** One entry with the parameter's single-entry values. */
    public static void writeOperationLog(AnalysisOpLogParam param) {
        LOG.info(format(param, param.getFormatParams()));
    }

    /** One entry per batch value array; with no batch values, one entry like writeOperationLog. */
    public static void batchWriteOperationLog(AnalysisOpLogParam param) {
        if (param.getBatchFormatParams().isEmpty()) {
            writeOperationLog(param);
            return;
        }
        for (Object[] params : param.getBatchFormatParams()) {
            LOG.info(format(param, params));
        }
    }

    public static void writeOpLog(OperationCategory category, OperationName opName, OperationResult result,
                                  String formNumber, IFormView view) {
        writeOperationLog(new AnalysisOpLogParam().buildOpCategory(category).buildOpName(opName)
                .buildOpResult(result).buildFormNumber(formNumber).buildAppId(view));
    }

    /**
     * For example "oplog [fidm/fidm_model] 体系管理 启用 成功: M1".
     */
    static String format(AnalysisOpLogParam param, Object[] params) {
        List<String> values = new ArrayList<>();
        if (params != null) {
            for (Object value : params) {
                values.add(String.valueOf(value));
            }
        }
        return "oplog [" + param.getAppId() + "/" + param.getFormNumber() + "] " + param.getSubject().getName()
                + " " + param.getOpName().getName() + " " + param.getOpResult().getName() + ": "
                + String.join(", ", values);
    }
}
