/*
 * Writes operation log entries for client actions, one entry per affected object. Each public
 * method picks a log category and form number for its object kind and builds a list of display
 * strings. These come either from the objects passed in, through a getter, or, in the ById
 * variants, from a query of the entity's number column (name for reports) by the given ids. The
 * private write step looks up the model's number once and logs each string with that number as the
 * two format parameters, under the fidm application id.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.dto.DataSet;
import kd.epm.far.business.common.module.dto.Module;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;
import kd.epm.far.business.fidm.template.dto.TempCatalog;
import kd.epm.far.business.fidm.template.dto.Template;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

/**
 * 客户端操作的日志：每个对象一条，参数为体系编码与对象编码（报告为名称）
 */
public class EpmClientLogHelper {

    /**
     * Object-based variants log the number each object already holds, so the only database read is
     * the model lookup inside write.
     */
    public static void writeVars(OperationResult result, OperationName opName, long modelId, List<Variable> vars) {
        write(OperationCategory.GLOBAL_VAR, "fidm_disc_variable_list", opName, result, modelId, names(vars, Variable::getNumber));
    }

    public static void writeDataSets(OperationResult result, OperationName opName, long modelId, List<DataSet> dataSets) {
        write(OperationCategory.DATASET, "fidm_dataset_list", opName, result, modelId, names(dataSets, DataSet::getNumber));
    }

    public static void writeDataSetsById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.DATASET, "fidm_dataset_list", opName, result, modelId, numbers("fidm_dataset", ids));
    }

    public static void writeModules(OperationResult result, OperationName opName, long modelId, List<Module> modules) {
        write(OperationCategory.COMPONENT_GALLERY, "fidm_modulerepository", opName, result, modelId, names(modules, Module::getNumber));
    }

    public static void writeModulesById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.COMPONENT_GALLERY, "fidm_modulerepository", opName, result, modelId, numbers("fidm_modulerepository", ids));
    }

    public static void writeChapterCatalogs(OperationResult result, OperationName opName, long modelId, List<ChapterCatalog> catalogs) {
        write(OperationCategory.CHAPTEREPOSITORY, "fidm_chapterepositorylist", opName, result, modelId, names(catalogs, ChapterCatalog::getNumber));
    }

    /**
     * Catalog ids are resolved against fidm_chaptergroup while the recorded form is the chapter
     * repository list, so the entity queried and the form logged differ.
     */
    public static void writeChapterCatalogsById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.CHAPTEREPOSITORY, "fidm_chapterepositorylist", opName, result, modelId, numbers("fidm_chaptergroup", ids));
    }

    public static void writeRepositoryChapters(OperationResult result, OperationName opName, long modelId, List<Chapter> chapters) {
        write(OperationCategory.CHAPTEREPOSITORY, "fidm_chapterepositorylist", opName, result, modelId, names(chapters, Chapter::getNumber));
    }

    public static void writeRepositoryChaptersById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.CHAPTEREPOSITORY, "fidm_chapterepositorylist", opName, result, modelId, numbers("fidm_chapter", ids));
    }

    public static void writeTemplateCatlogs(OperationResult result, OperationName opName, long modelId, List<TempCatalog> catalogs) {
        write(OperationCategory.TEMPLATE, "fidm_templatelist", opName, result, modelId, names(catalogs, TempCatalog::getNumber));
    }

    public static void writeTemplateCatlogsById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        // Template catalog ids are read from fidm_tmplcatalog but logged under the template list
        // form, the same form used for templates themselves.
        write(OperationCategory.TEMPLATE, "fidm_templatelist", opName, result, modelId, numbers("fidm_tmplcatalog", ids));
    }

    public static void writeTemplates(OperationResult result, OperationName opName, long modelId, List<Template> templates) {
        write(OperationCategory.TEMPLATE, "fidm_templatelist", opName, result, modelId, names(templates, Template::getNumber));
    }

    public static void writeTemplatesById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.TEMPLATE, "fidm_templatelist", opName, result, modelId, numbers("fidm_template", ids));
    }

    public static void writeReports(OperationResult result, OperationName opName, long modelId, List<Report> reports) {
        write(OperationCategory.REPORT, "fidm_myreportlist", opName, result, modelId, names(reports, Report::getName));
    }

    /**
     * Reports are the only kind logged by name: this variant reads fidm_report's name column and
     * the object variant uses getName.
     */
    public static void writeReportsById(OperationResult result, OperationName opName, long modelId, List<Long> ids) {
        write(OperationCategory.REPORT, "fidm_myreportlist", opName, result, modelId, field("fidm_report", "name", ids));
    }

    /**
     * Single-report shortcut; its parameter order differs from the list methods, with opName last.
     */
    public static void writeReportOper(OperationResult result, long modelId, long reportId, OperationName opName) {
        writeReportsById(result, opName, modelId, Collections.singletonList(reportId));
    }

    /**
     * @param isReport 报告的章节（否则为模板的章节）
     */
    public static void writeChapters(OperationResult result, OperationName opName, boolean isReport, long modelId, List<Chapter> chapters) {
        writeChapterNames(result, opName, isReport, modelId, names(chapters, Chapter::getNumber));
    }

    /**
     * @param ownerId 章节所属的模板或报告（日志只记章节）
     */
    public static void writeChaptersById(OperationResult result, OperationName opName, boolean isReport, long modelId,
                                         List<Long> ids, long ownerId) {
        // Chapter numbers come from fidm_chapter whether the chapters belong to a report or a
        // template; only the category and form depend on isReport.
        writeChapterNames(result, opName, isReport, modelId, numbers("fidm_chapter", ids));
    }

    private static void writeChapterNames(OperationResult result, OperationName opName, boolean isReport, long modelId, List<String> names) {
        // Report chapters are logged under the REPORT category and the report edit form, template
        // chapters under TEMPLATE and the web design form.
        write(isReport ? OperationCategory.REPORT : OperationCategory.TEMPLATE, isReport ? "fidm_webreport_edit" : "fidm_webdesign",
                opName, result, modelId, names);
    }

    private static <T> List<String> names(List<T> items, Function<T, String> getter) {
        // A null list logs nothing; a null getter result inside a non-empty list stays as a null
        // entry and still produces one log line.
        return items == null ? new ArrayList<>() : items.stream().map(getter).collect(Collectors.toList());
    }

    private static List<String> numbers(String entity, List<Long> ids) {
        return field(entity, "number", ids);
    }

    private static List<String> field(String entity, String field, List<Long> ids) {
        // Skips the query for null or empty ids, so callers may pass an empty list and get no log
        // lines without building an IN filter over no values.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Rows follow the query's order rather than the order of ids, and ids with no record
        // produce no entry, so fewer lines may be logged than ids given.
        return QueryServiceHelper.query(entity, field, new QFilter("id", "in", ids).toArray()).stream()
                .map(row -> row.getString(field)).collect(Collectors.toList());
    }

    private static void write(OperationCategory category, String formId, OperationName opName, OperationResult result,
                              long modelId, List<String> names) {
        // One model lookup per call, made before the loop; it runs even when the names list is
        // empty.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "number", new QFilter("id", "=", modelId).toArray());
        // If the model id matches no record, the numeric id is logged in place of the number, so
        // model 1001 appears as the text 1001.
        String modelNumber = model == null ? String.valueOf(modelId) : model.getString("number");
        for (String name : names) {
            // Each name gets its own log entry, with the model number and then the object's number
            // or name as the format parameters.
            AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(category).buildOpName(opName)
                    .buildOpResult(result).buildFormNumber(formId).buildAppId("fidm").buildFormatParams(modelNumber, name));
        }
    }
}
