/*
 * Holds one ExportExecuteStrategy and forwards export calls to it unchanged.
 */
package kd.epm.far.business.common.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * 以设定的导出方式导出
 */
public class ExportExecuteStrategyContext {

    private ExportExecuteStrategy export;

    public void setExport(ExportExecuteStrategy export) {
        this.export = export;
    }

    public String export(String appId, Long templateId, String formId, String entityName, Map<String, Object> params)
            throws IOException {
        // setExport must be called first; with no strategy set, this call throws
        // NullPointerException.
        return export.export(appId, templateId, formId, entityName, params);
    }
}
