package kd.epm.far.common.common.log.oplog;

import kd.bos.form.IFormView;

public class AnalysisOpLogUtil {

    private AnalysisOpLogUtil() {
    }

    /**
     * The log parameter a view parked in its page cache under key (AnalysisOpLogParam.toString).
     * Without a view or a cached value the parameter's subject is UNDEFINED.
     */
    public static AnalysisOpLogParam getLogParamFromView(IFormView view, String key) {
        String text = view == null ? null : view.getPageCache().get(key);
        if (text == null || text.isEmpty()) {
            return new AnalysisOpLogParam();
        }
        return AnalysisOpLogParam.fromString(text);
    }

    /** The operation with this constant name (OperationName.toString), or UNSUPPORTED. */
    public static OperationName getOpNameByString(String name) {
        for (OperationName opName : OperationName.values()) {
            if (opName.name().equals(name)) {
                return opName;
            }
        }
        return OperationName.UNSUPPORTED;
    }
}
