/*
 * Implementations export data through an import template for a form and entity, return the file
 * location, and may throw IOException.
 */
package kd.epm.far.business.common.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * 按引入模板导出数据的方式，返回文件的下载地址
 */
public interface ExportExecuteStrategy {

    String export(String appId, Long templateId, String formId, String entityName, Map<String, Object> params)
            throws IOException;
}
