/*
 * Writes operation-log entries for disclosure templates, the component gallery, reports and report
 * chapters through AnalysisOpLogHelper. Each entry goes under app id fidm with a category,
 * operation name, result and form number. The format parameters always start with the model
 * number, or empty text when there is none, followed by a chapter number, a module number or a
 * report name.
 */
package kd.epm.far.business.fidm.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

/**
 * 信息披露的操作日志
 */
public class DisclosureLogHelper {

    public static void writeTemplateChapter(OperationResult result, OperationName opName, ModelInfo modelInfo, Long chapterId) {
        // Logged under form fidm_webdesign. The other overload uses fidm_chapter and leaves the
        // model number empty.
        write(OperationCategory.TEMPLATE, opName, result, "fidm_webdesign", modelInfo == null ? "" : modelInfo.getNumber(), chapterId);
    }

    public static void writeTemplateChapter(OperationResult result, OperationName opName, Long chapterId) {
        write(OperationCategory.TEMPLATE, opName, result, "fidm_chapter", "", chapterId);
    }

    public static void writeModuleRepository(OperationResult result, OperationName opName, ModelInfo modelInfo, DynamicObject module) {
        // The second format parameter is the module's number, not its name, with empty text for a
        // null module.
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.COMPONENT_GALLERY)
                .buildOpName(opName).buildOpResult(result).buildFormNumber("fidm_modulerepository").buildAppId("fidm")
                .buildFormatParams(modelInfo == null ? "" : modelInfo.getNumber(), module == null ? "" : module.getString("number")));
    }

    private static void write(OperationCategory category, OperationName opName, OperationResult result, String formId,
                              String modelNumber, Long chapterId) {
        // Looks up the chapter's number by id. When no row is found, the id itself is logged as
        // text, which is "null" for a null id.
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "number",
                new QFilter[]{new QFilter("id", "=", chapterId)});
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(category).buildOpName(opName)
                .buildOpResult(result).buildFormNumber(formId).buildAppId("fidm")
                .buildFormatParams(modelNumber, chapter == null ? String.valueOf(chapterId) : chapter.getString("number")));
    }

    public static void writeReportOper(OperationResult result, ModelInfo modelInfo, DynamicObject report, OperationName opName) {
        // In this log a report is identified by its name, not its number.
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.REPORT).buildOpName(opName)
                .buildOpResult(result).buildFormNumber("fidm_myreportlist").buildAppId("fidm")
                .buildFormatParams(modelInfo == null ? "" : modelInfo.getNumber(), report == null ? "" : report.getString("name")));
    }

    public static void writeReportChapter(OperationResult result, OperationName opName, ModelInfo modelInfo, DynamicObject report,
                                          DynamicObject chapter) {
        // Three format parameters: model number, report name and chapter number, each empty when
        // its object is null.
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.REPORT).buildOpName(opName)
                .buildOpResult(result).buildFormNumber("fidm_webreportedit").buildAppId("fidm")
                .buildFormatParams(modelInfo == null ? "" : modelInfo.getNumber(), report == null ? "" : report.getString("name"),
                        chapter == null ? "" : chapter.getString("number")));
    }
}
