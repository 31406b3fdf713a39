/*
 * Reads a report's chapters as ordered field maps, filtered by chapter permissions, and switches a
 * chapter's commitstatus between finalized and draft under report status rules. Each
 * single-chapter query filters on both report and chapter id, so a chapter that belongs to another
 * report gives null, a failure result or a tip. toInfo turns query rows into LinkedHashMaps whose
 * ischeck flag is derived from commitstatus. openReportChapterEditView opens the fidm_chapter form
 * as a modal and leaves the close handling to the calling plugin under its callback key.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;

/**
 * 报告中的章节：章节列表、定稿（commitstatus 为已提交）与改回草稿、章节信息
 */
public class ReportChapterHelper {

    /**
     * toInfo reads each of these columns, so any field removed here must also be removed there.
     */
    private static final String CHAPTER_FIELDS = "id,number,name,sequence,commitstatus";

    /**
     * 生成报告前：模板须存在且有章节
     */
    public static void checkTemplateChapters(Long templateId) {
        // A null template id and an id with no record give the same message.
        if (templateId == null || !QueryServiceHelper.exists("fidm_template", new QFilter("id", "=", templateId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("请选择一个模板。", "ReportChapterHelper_0", "epm-far-business"));
        }
        // At least one chapter row must reference the template.
        if (!QueryServiceHelper.exists("fidm_chapter", new QFilter("template", "=", templateId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "ReportChapterHelper_1",
                    "epm-far-business"));
        }
    }

    /**
     * 报告下的章节（按顺序），去掉无权限的
     */
    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long reportId, Map<Long, String> chapterPermMap) {
        List<Map<String, Object>> chapters = new ArrayList<>();
        // Rows come back in ascending sequence order.
        for (DynamicObject row : QueryServiceHelper.query("fidm_chapter", CHAPTER_FIELDS,
                new QFilter("report", "=", reportId).toArray(), "sequence")) {
            // A chapter missing from the permission map passes null to isNoPerm; if it is kept,
            // its perm is stored as an empty string.
            String perm = chapterPermMap.get(row.getLong("id"));
            if (!PermClassBaseHelper.isNoPerm(perm)) {
                Map<String, Object> chapter = toInfo(row);
                chapter.put("perm", perm == null ? "" : perm);
                chapters.add(chapter);
            }
        }
        return chapters;
    }

    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long dmModelId, Long reportId) {
        // Fetches the chapter permission map for this model and report, then filters with it.
        return getChapterInfoByReportAndPerm(reportId, PermClassReportHelper.getChapterPermMapByReport(dmModelId, reportId));
    }

    /**
     * 报告中一个章节的信息（ischeck 为已定稿）；章节不在报告中时为 null
     */
    public static Map<String, Object> getChapterInfo(Long reportId, Long chapterId) {
        DynamicObject row = QueryServiceHelper.queryOne("fidm_chapter", CHAPTER_FIELDS,
                new QFilter("report", "=", reportId).and("id", "=", chapterId).toArray());
        // Null means the chapter id does not belong to this report.
        return row == null ? null : toInfo(row);
    }

    private static Map<String, Object> toInfo(DynamicObject row) {
        Map<String, Object> chapter = new LinkedHashMap<>();
        // id is stored as a string while sequence stays an int.
        chapter.put("id", row.getString("id"));
        chapter.put("number", row.getString("number"));
        chapter.put("name", row.getString("name"));
        chapter.put("sequence", row.getInt("sequence"));
        chapter.put("commitstatus", row.getString("commitstatus"));
        // ischeck is true only when commitstatus equals the COMMIT type; a null status gives
        // false.
        chapter.put("ischeck", ChapterCommitStatusEnum.COMMIT.getType().equals(row.getString("commitstatus")));
        return chapter;
    }

    public static Map<String, Object> getReport(Long reportId) {
        // A missing report returns an empty map rather than null, and every value is read as a
        // string.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,number,name,status,isarchived,isedit",
                new QFilter("id", "=", reportId).toArray());
        Map<String, Object> info = new LinkedHashMap<>();
        if (report != null) {
            for (String field : new String[]{"id", "number", "name", "status", "isarchived", "isedit"}) {
                info.put(field, report.getString(field));
            }
        }
        return info;
    }

    public static ResultInfo setFinalize(Long reportId, Long chapterId) {
        return setCommitStatus(reportId, chapterId, ChapterCommitStatusEnum.COMMIT);
    }

    public static ResultInfo setDraft(Long reportId, Long chapterId) {
        return setCommitStatus(reportId, chapterId, ChapterCommitStatusEnum.UNCOMMIT);
    }

    /**
     * 只有未提交或已打回、未归档的报告中的章节能定稿或改回草稿
     */
    private static ResultInfo setCommitStatus(Long reportId, Long chapterId, ChapterCommitStatusEnum status) {
        // The report is only read, while the chapter is loaded as a full entity so it can be
        // saved.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "status,isarchived", new QFilter("id", "=", reportId).toArray());
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "*",
                new QFilter("report", "=", reportId).and("id", "=", chapterId).toArray());
        // A missing report and a chapter outside this report both give the "select a chapter"
        // message.
        if (report == null || chapter == null) {
            return ResultInfo.fail(ResManager.loadKDString("请先选择“章节”。", "ReportChapterHelper_2", "epm-far-business"));
        }
        String reportStatus = report.getString("status");
        // && binds tighter than ||: the change is refused when the report is archived, or when its
        // status is neither UNCOMMIT nor BACKED; e.g. an unarchived COMMITED report is refused.
        if (MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"))
                || !MyReportStatusEnum.UNCOMMIT.getValue().equals(reportStatus) && !MyReportStatusEnum.BACKED.getValue().equals(reportStatus)) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("当前报告已经%s，不能修改章节状态。", "ReportChapterHelper_3",
                    "epm-far-business"), MyReportStatusEnum.getStatusEnumByValue(reportStatus)));
        }
        // Asking for the status the chapter already has fails with a message instead of saving
        // again.
        if (status.getType().equals(chapter.getString("commitstatus"))) {
            return ResultInfo.fail(status == ChapterCommitStatusEnum.COMMIT
                    ? ResManager.loadKDString("章节已定稿。", "ReportChapterHelper_4", "epm-far-business")
                    : ResManager.loadKDString("章节已是草稿。", "ReportChapterHelper_5", "epm-far-business"));
        }
        chapter.set("commitstatus", status.getType());
        // The current user and time are stamped with the new status.
        chapter.set("modifier", RequestContext.get().getCurrUserId());
        chapter.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return ResultInfo.success();
    }

    /**
     * 打开报告中章节的信息页（回调 REPORTCHAPTER_BASEINFO_CLOSED）
     */
    public static void openReportChapterEditView(IFormView view, IFormPlugin plugin, Long reportId, Long chapterId) {
        // The chapter's model id is read here so it can be passed to the form as KEY_MODEL_ID.
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,model",
                new QFilter("report", "=", reportId).and("id", "=", chapterId).toArray());
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“章节”。", "ReportChapterHelper_2", "epm-far-business"));
            return;
        }
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("fidm_chapter");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The form opens the existing chapter by primary key in edit status.
        param.setPkId(chapterId);
        param.setStatus(OperationStatus.EDIT);
        param.setCustomParam("KEY_MODEL_ID", chapter.getLong("model"));
        // The report id is passed as a string.
        param.setCustomParam("reportId", String.valueOf(reportId));
        param.setCaption(ResManager.loadKDString("章节信息", "ReportChapterHelper_6", "epm-far-business"));
        // The calling plugin receives the close event under this key.
        param.setCloseCallBack(new CloseCallBack(plugin, "REPORTCHAPTER_BASEINFO_CLOSED"));
        view.showForm(param);
    }
}
