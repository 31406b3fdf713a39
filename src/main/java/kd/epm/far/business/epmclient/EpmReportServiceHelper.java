/*
 * Queries a model's reports and creates a new report from a template. Listing builds a filter from
 * the optional template, name and status arguments, and fetching one report adds its chapters.
 * Creation validates the template and works out a name and a unique number. It saves the report
 * header first to get its id, then copies each enabled template chapter onto that report, with its
 * file, entry rows and uncommitted status, and saves all copies in one call.
 */
package kd.epm.far.business.epmclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.dto.Report;
import kd.epm.far.business.epmclient.dto.ReportSimple;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.ChapterServiceHelper;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 客户端的报告（fidm_report）：查询与按模板生成
 */
public class EpmReportServiceHelper {

    /**
     * 体系的报告；templateId 大于 0 时只取该模板的，name 为名称包含的文本，flowStatus 为流程状态（空为不限）
     */
    public static List<ReportSimple> getReports(long modelId, long templateId, String name, String flowStatus, Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Zero or negative template ids add no template filter.
        if (templateId > 0) {
            filter.and("template", "=", templateId);
        }
        if (StringUtils.isNotEmpty(name)) {
            // Wrapped in % on both sides for a contains match; the text is passed as typed, so %
            // or _ in it act as wildcards.
            filter.and("name", "like", "%" + name + "%");
        }
        if (StringUtils.isNotEmpty(flowStatus)) {
            filter.and("status", "=", flowStatus);
        }
        List<ReportSimple> list = new ArrayList<>();
        // Results are sorted by report number.
        for (DynamicObject row : QueryServiceHelper.query("fidm_report", "id,number,name,template.id,status", filter.toArray(), "number")) {
            ReportSimple report = new ReportSimple();
            report.setId(row.getLong("id"));
            report.setNumber(row.getString("number"));
            report.setName(row.getString("name"));
            report.setTemplateId(row.getLong("template.id"));
            report.setStatus(row.getString("status"));
            list.add(report);
        }
        return list;
    }

    /**
     * 报告及其章节；不存在时为 null
     */
    public static Report getReport(long modelId, long reportId) {
        DynamicObject row = QueryServiceHelper.queryOne("fidm_report", "id,number,name,template.id,status,permclass.id",
                new QFilter("model", "=", modelId).and("id", "=", reportId).toArray());
        // Both model and id must match, so a report id from another model returns null.
        if (row == null) {
            return null;
        }
        Report report = new Report();
        report.setId(row.getLong("id"));
        report.setNumber(row.getString("number"));
        report.setName(row.getString("name"));
        report.setTemplateId(row.getLong("template.id"));
        report.setStatus(row.getString("status"));
        report.setPermClassId(row.getLong("permclass.id"));
        // A single-element list, because the chapter lookup takes a list of report ids.
        List<Long> ids = new ArrayList<>(1);
        ids.add(reportId);
        report.setChapters(ChapterServiceHelper.getChaptersByReport(modelId, ids));
        return report;
    }

    /**
     * 按模板（TemplateId）生成报告：名称 Name（空为模板名称）、编码 Number（空为模板编码加序号），
     * 复制模板中启用的章节（内容与组件）；输出数据为报告 id
     */
    public static EpmApiOutput createReport(long modelId, Map<String, Object> param) {
        long templateId = LongUtil.toLong(param.get("TemplateId"));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("fidm_template", "id,number,name,status",
                new QFilter("model", "=", modelId).and("id", "=", templateId).toArray());
        if (template == null) {
            return new EpmApiOutput(false, ResManager.loadKDString("模板已不存在。", "EpmReportServiceHelper_0", "epm-far-business"));
        }
        // Only status 1 counts as enabled; any other status stops creation before anything is
        // saved.
        if (!"1".equals(template.getString("status"))) {
            return new EpmApiOutput(false, ResManager.loadKDString("模板未启用，不能生成报告。", "EpmReportServiceHelper_1", "epm-far-business"));
        }
        // An empty Name falls back to the template name.
        String name = StringUtils.isEmpty(StringUtils.getStringValue(param.get("Name"))) ? template.getString("name")
                : StringUtils.getStringValue(param.get("Name"));
        String number = StringUtils.getStringValue(param.get("Number"));
        if (StringUtils.isEmpty(number)) {
            // Starts from the template's report count plus one and steps up until free in the
            // model: with template number T and two existing reports it tries T_3, then T_4 if T_3
            // is taken.
            int seq = QueryServiceHelper.query("fidm_report", "id", new QFilter("template", "=", templateId).toArray()).size() + 1;
            number = template.getString("number") + "_" + seq;
            while (QueryServiceHelper.exists("fidm_report", new QFilter("model", "=", modelId).and("number", "=", number).toArray())) {
                seq++;
                number = template.getString("number") + "_" + seq;
            }
        }
        // Checked again after generation so a caller-supplied Number that already exists in the
        // model is rejected with a formatted message.
        if (QueryServiceHelper.exists("fidm_report", new QFilter("model", "=", modelId).and("number", "=", number).toArray())) {
            return new EpmApiOutput(false, String.format(ResManager.loadKDString("报告编码“%s”已存在。", "EpmReportServiceHelper_2", "epm-far-business"), number));
        }
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        report.set("model", modelId);
        report.set("template", templateId);
        report.set("number", number);
        report.set("name", name);
        report.set("status", MyReportStatusEnum.UNCOMMIT.getValue());
        report.set("isarchived", MyReportStatusEnum.UNARCHIVE.getValue());
        // Saved before the chapters so its generated id can be written into each chapter's report
        // field.
        SaveServiceHelper.save(new DynamicObject[]{report});
        long reportId = report.getLong("id");
        List<DynamicObject> chapters = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load("fidm_chapter", "*", new QFilter("template", "=", templateId)
                .and("report", "=", 0L).and("enable", "=", "1").toArray(), "sequence")) {
            DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            // These fields are copied straight from the source; url and the entry rows are handled
            // below, and the report and commit status are set afterwards.
            for (String field : new String[]{"model", "template", "number", "name", "sequence", "permclass", "description", "savewordtype", "enable"}) {
                chapter.set(field, source.get(field));
            }
            chapter.set("report", reportId);
            chapter.set("commitstatus", ChapterCommitStatusEnum.UNCOMMIT.getType());
            if (StringUtils.isNotEmpty(source.getString("url"))) {
                // A non-empty url has its file copied under the chapter number with a .docx
                // suffix, and the returned location is stored on the copy.
                chapter.set("url", DisclosureFileHelper.copyFile(source.getString("url"), source.getString("number") + ".docx"));
            }
            for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
                DynamicObject copy = chapter.getDynamicObjectCollection("entryentity").addNew();
                copy.set("key", entry.getString("key"));
                copy.set("module", entry.getDynamicObject("module"));
            }
            chapters.add(chapter);
        }
        // All chapter copies are saved together; with no enabled chapters the report is still
        // returned, with no chapters.
        SaveServiceHelper.save(chapters.toArray(new DynamicObject[0]));
        return new EpmApiOutput(reportId);
    }
}
