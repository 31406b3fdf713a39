/*
 * Reads and writes web-edited chapter content, stored as one JSON file per chapter, and builds the
 * payloads handed to the Vue control. dataInit loads the chapter, sets read-only from its commit
 * status and the caller's permission map, and attaches the saved content through readContent. The
 * report variants build on dataInit and can only tighten read-only through isReportEditable. Saves
 * check state first, then write the file, point the chapter's url at it, stamp the modifier and
 * time, and save the record.
 */
package kd.epm.far.business.fidm.web;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportChapterHelper;

/**
 * 网页编辑方式的章节：内容（Vue 控件的 JSON）存为章节文件，读取时连同章节信息交给控件
 */
public class WebServiceHelper {

    /**
     * 章节的编辑数据：{type, pageConfig: {id, number, name, readOnly, ...}, content}
     *
     * @param isReport 报告中的章节（报告章节同模板章节一样读写）
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReport, List<String> tips,
                                      Map<Long, String> chapterPermMap) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // The permission for this chapter comes only from the caller's map; a chapter missing from
        // it yields null, which is what the PermClassBaseHelper checks below then receive.
        String perm = chapterPermMap.get(chapterId);
        boolean committed = ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"));
        // A committed chapter is read-only whatever the permission; otherwise a read or
        // no-permission value makes it read-only, and any other permission value leaves it
        // editable.
        boolean readOnly = committed || PermClassBaseHelper.isReadPerm(perm) || PermClassBaseHelper.isNoPerm(perm);
        if (committed) {
            tips.add(ResManager.loadKDString("章节已提交，只能查看。", "WebServiceHelper_0", "epm-far-business"));
        }
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("id", chapter.getString("id"));
        pageConfig.put("docId", chapter.getString("id"));
        pageConfig.put("number", chapter.getString("number"));
        pageConfig.put("name", chapter.getString("name"));
        pageConfig.put("modelId", String.valueOf(dmModelId));
        pageConfig.put("readOnly", readOnly);
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_INIT.toString());
        result.put("pageConfig", pageConfig);
        result.put("content", readContent(chapter));
        return result;
    }

    static Object readContent(DynamicObject chapter) {
        String url = chapter.getString("url");
        // A chapter with an empty url has no content yet and yields null.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // The file is read as UTF-8 JSON. If it wraps the data under a content key, only that
        // value is returned, otherwise the whole object, so {"content": [...]} gives the array and
        // {"blocks": [...]} gives itself.
        JSONObject saved = JSON.parseObject(new String(DisclosureFileHelper.getFileBytes(url, false), StandardCharsets.UTF_8));
        return saved.containsKey("content") ? saved.get("content") : saved;
    }

    /**
     * 保存章节内容；已提交的章节不能保存
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String content) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // The commit check runs before any file is written, so a committed chapter leaves both
        // storage and record untouched.
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            throw new KDBizException(ResManager.loadKDString("章节已提交，不能保存。", "WebServiceHelper_1", "epm-far-business"));
        }
        // The file name depends only on the chapter id, for example chapter_42.json; the returned
        // url is what the chapter points to after the save.
        String url = DisclosureFileHelper.saveFile("chapter_" + chapterId + ".json", content.getBytes(StandardCharsets.UTF_8));
        chapter.set("url", url);
        chapter.set("modifier", RequestContext.get().getCurrUserId());
        chapter.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return true;
    }

    public static void previewByUrl(IFormView view, String appId, Long dmModelId, ChapterPreviewResult previewResult) {
        DisclosurePageJumpHelper.preview(view, dmModelId, previewResult);
    }

    /**
     * 报告中章节的编辑数据：同模板章节，另带报告；报告不可编辑（已提交、已归档或不允许编辑）时只读
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> tips,
                                            Map<Long, String> chapterPermMap, boolean isReport) {
        JSONObject result = dataInit(dmModelId, chapterId, isReport, tips, chapterPermMap);
        JSONObject pageConfig = result.getJSONObject("pageConfig");
        pageConfig.put("reportId", String.valueOf(reportId));
        // Report state can only force read-only; a chapter made read-only by dataInit stays so
        // even when the report is editable.
        if (!isReportEditable(reportId)) {
            pageConfig.put("readOnly", true);
        }
        return result;
    }

    /**
     * 报告层的数据（未选章节）：报告与其章节，只读
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Map<Long, String> chapterPermMap) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("reportId", String.valueOf(reportId));
        pageConfig.put("name", report.getString("name"));
        pageConfig.put("modelId", String.valueOf(dmModelId));
        // The report level is always read-only; chapters lists what getChapterInfoByReportAndPerm
        // returns for the given permission map, and no content is read.
        pageConfig.put("readOnly", true);
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_INIT.toString());
        result.put("pageConfig", pageConfig);
        result.put("chapters", ReportChapterHelper.getChapterInfoByReportAndPerm(reportId, chapterPermMap));
        return result;
    }

    /**
     * 报告的只读预览：各章节的内容按顺序
     */
    public static JSONObject dataReportPreview(Long dmModelId, Long reportId) {
        // The report-level data is reused with an empty permission map, so its chapter list is
        // whatever an empty map yields; content is added separately below.
        JSONObject result = dataReportEdit(dmModelId, reportId, new LinkedHashMap<>());
        JSONArray contents = new JSONArray();
        // Chapters are found by their report reference and ordered by sequence, so the content
        // array follows the report's chapter order; each chapter is then loaded in full to read
        // its url.
        for (DynamicObject row : QueryServiceHelper.query("fidm_chapter", "id", new QFilter("report", "=", reportId).toArray(), "sequence")) {
            DynamicObject chapter = DisclosureChapterHelper.getChapter(row.getLong("id"));
            JSONObject item = new JSONObject();
            item.put("id", chapter.getString("id"));
            item.put("name", chapter.getString("name"));
            item.put("content", readContent(chapter));
            contents.add(item);
        }
        result.put("content", contents);
        return result;
    }

    /**
     * 预览页的数据：预览文件的内容
     */
    public static JSONObject dataPreview(ChapterPreviewResult previewResult) {
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("title", previewResult.getTitle());
        pageConfig.put("previewUrl", previewResult.getPreviewUrl());
        pageConfig.put("readOnly", true);
        JSONObject result = new JSONObject();
        result.put("type", DisclosureConstants.PropsDataType.DATA_INIT.toString());
        result.put("pageConfig", pageConfig);
        // A null tempFile flag counts as false, and missing file bytes give null content rather
        // than an error.
        byte[] file = DisclosureFileHelper.getFileBytes(previewResult.getPreviewUrl(), Boolean.TRUE.equals(previewResult.getTempFile()));
        // JSON.parse keeps whatever the file holds, object or array, whereas readContent expects
        // an object.
        result.put("content", file == null ? null : JSON.parse(new String(file, StandardCharsets.UTF_8)));
        return result;
    }

    /**
     * 保存报告中章节的内容：报告须可编辑，章节须在报告中且未定稿
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String content) {
        // The checks run in order: report editable, chapter belonging to the report, then chapter
        // not committed. The first failure throws and nothing is written.
        if (!isReportEditable(reportId)) {
            throw new KDBizException(ResManager.loadKDString("报告已提交或已归档，不能保存。", "WebServiceHelper_2", "epm-far-business"));
        }
        if (ReportChapterHelper.getChapterInfo(reportId, chapterId) == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“章节”。", "WebServiceHelper_3", "epm-far-business"));
        }
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            throw new KDBizException(ResManager.loadKDString("章节已定稿，不能保存。", "WebServiceHelper_4", "epm-far-business"));
        }
        // Report chapters get their own file name built from both ids; report 7 and chapter 42
        // give report_7_chapter_42.json.
        String url = DisclosureFileHelper.saveFile("report_" + reportId + "_chapter_" + chapterId + ".json",
                content.getBytes(StandardCharsets.UTF_8));
        chapter.set("url", url);
        chapter.set("modifier", RequestContext.get().getCurrUserId());
        chapter.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return true;
    }

    /**
     * 报告中章节内容里的组件（块的 itemId 或 moduleId 为此 id）；找不到时为 null
     */
    public static JSONObject getModuleByReport(Long reportId, Long chapterId, Long moduleId) {
        // A chapter outside the report gives null, the same result as a component that is not
        // found.
        if (ReportChapterHelper.getChapterInfo(reportId, chapterId) == null) {
            return null;
        }
        return findItem(readContent(DisclosureChapterHelper.getChapter(chapterId)), String.valueOf(moduleId));
    }

    /**
     * Depth-first search: an object matches when its itemId or moduleId text equals id. Otherwise
     * its values, and each element of any list, are searched in order and the first match wins.
     * Scalars and null give null.
     */
    static JSONObject findItem(Object content, String id) {
        if (content instanceof JSONObject) {
            JSONObject json = (JSONObject) content;
            if (id.equals(json.getString("itemId")) || id.equals(json.getString("moduleId"))) {
                return json;
            }
            content = json.values();
        }
        if (content instanceof Collection) {
            for (Object value : (Collection<?>) content) {
                JSONObject found = findItem(value, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 报告可编辑：允许编辑（isedit 为 0）、未提交或已打回、未归档
     */
    static boolean isReportEditable(Long reportId) {
        // An unknown report counts as not editable.
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        if (report == null) {
            return false;
        }
        String status = report.getString("status");
        // All three must hold: isedit is the text 0, isarchived is not the archived value, and
        // status is either the uncommitted or the sent-back value.
        return "0".equals(report.getString("isedit"))
                && !MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"))
                && (MyReportStatusEnum.UNCOMMIT.getValue().equals(status) || MyReportStatusEnum.BACKED.getValue().equals(status));
    }
}
