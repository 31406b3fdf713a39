/*
 * Serves chapters of templates and reports stored in fidm_chapter. It lists them with write flags,
 * and loads one as a Chapter with its module entries serialized to a JSON array and its document
 * file base64-encoded. It also saves info, documents, commit and enable flags, and order.
 * Single-row writes go through the private load, which scopes each lookup by model and chapter id,
 * and setField, which sets one field and saves. Reads map rows through toSimple or toChapter, and
 * writes parse the same JSON shape back into entry rows. Sequences are 1-based; swapSequence
 * renumbers a whole ordered set before swapping two.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.common.common.util.GlobalIdUtil;

/**
 * 客户端的模板章节与报告章节（fidm_chapter）：文档存为文件（url），组件记在分录（key、module），
 * 组件的传输格式为 [{"Key":..,"ModuleId":..}]，文档为 base64 文本
 */
public class ChapterServiceHelper {

    /**
     * Entity key shared by every query, load, save and delete in this class.
     */
    private static final String CHAPTER = "fidm_chapter";
    /**
     * Columns for list views; template.id reads the id of the referenced template row.
     */
    private static final String FIELDS = "id,number,name,template.id,report,sequence,commitstatus,enable";

    public static List<ChapterSimple> getChaptersByReport(long modelId, List<Long> reportIds) {
        List<ChapterSimple> list = new ArrayList<>();
        // Rows of all given reports come back in sequence order. Each row's write flag needs write
        // permission on both its report and the chapter itself.
        for (DynamicObject row : QueryServiceHelper.query(CHAPTER, FIELDS,
                new QFilter("model", "=", modelId).and("report", "in", reportIds).toArray(), "sequence")) {
            list.add(toSimple(row, hasWritePermissionForReport(modelId, row.getLong("id"), row.getLong("report"))));
        }
        return list;
    }

    /**
     * @param checkPermission 标出当前用户可写的章节（否则都为可写）
     */
    public static List<ChapterSimple> getChaptersByTemplate(long modelId, List<Long> templateIds, boolean checkPermission) {
        List<ChapterSimple> list = new ArrayList<>();
        // Only template chapters are listed (report = 0), ordered by sequence.
        for (DynamicObject row : QueryServiceHelper.query(CHAPTER, FIELDS,
                new QFilter("model", "=", modelId).and("template", "in", templateIds).and("report", "=", 0L).toArray(), "sequence")) {
            // When checkPermission is false, every row is marked writable and no permission query
            // runs.
            list.add(toSimple(row, !checkPermission || hasWritePermissionForTempalte(modelId, row.getLong("id"))));
        }
        return list;
    }

    /**
     * Copies the list columns into the DTO; the caller works out the write flag, which differs
     * between the template and report lists.
     */
    private static ChapterSimple toSimple(DynamicObject row, boolean writable) {
        ChapterSimple chapter = new ChapterSimple();
        chapter.setId(row.getLong("id"));
        chapter.setNumber(row.getString("number"));
        chapter.setName(row.getString("name"));
        chapter.setTemplateId(row.getLong("template.id"));
        chapter.setReportId(row.getLong("report"));
        chapter.setSequence(row.getInt("sequence"));
        chapter.setCommitStatus(row.getString("commitstatus"));
        chapter.setEnable(row.getString("enable"));
        chapter.setWritePermission(writable);
        return chapter;
    }

    /**
     * 章节及其文档和组件；reportId 不为 0 时须是该报告的章节；dimMembers 为取数的维度成员（文档不随之变化）
     */
    public static Chapter getChapter(long modelId, long chapterId, long reportId, Map<String, Long> dimMembers) {
        QFilter filter = new QFilter("model", "=", modelId).and("id", "=", chapterId);
        // A reportId of 0 or less drops the report condition, so any chapter of the model matches
        // by id alone.
        if (reportId > 0) {
            filter.and("report", "=", reportId);
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(CHAPTER, "*", filter.toArray());
        return row == null ? null : toChapter(row);
    }

    /**
     * Package-private so ChapterRepositoryHelper.getChapter can share it. Empty template, group or
     * permission-class references become 0 rather than throwing.
     */
    static Chapter toChapter(DynamicObject row) {
        Chapter chapter = new Chapter();
        chapter.setId(row.getLong("id"));
        chapter.setNumber(row.getString("number"));
        chapter.setName(row.getString("name"));
        chapter.setTemplateId(row.getDynamicObject("template") == null ? 0L : row.getDynamicObject("template").getLong("id"));
        chapter.setReportId(row.getLong("report"));
        chapter.setCatalogId(row.getDynamicObject("group") == null ? 0L : row.getDynamicObject("group").getLong("id"));
        chapter.setPermClassId(row.getDynamicObject("permclass") == null ? 0L : row.getDynamicObject("permclass").getLong("id"));
        chapter.setDescription(row.getString("description"));
        chapter.setCommitStatus(row.getString("commitstatus"));
        chapter.setEnable(row.getString("enable"));
        chapter.setSequence(row.getInt("sequence"));
        // Entries become the transfer format, e.g. key k1 with module 12 gives
        // [{"Key":"k1","ModuleId":12}]; no entries gives "[]".
        JSONArray modules = new JSONArray();
        for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
            JSONObject module = new JSONObject();
            module.put("Key", entry.getString("key"));
            module.put("ModuleId", entry.getDynamicObject("module") == null ? 0L : entry.getDynamicObject("module").getLong("id"));
            modules.add(module);
        }
        chapter.setModules(modules.toJSONString());
        // A chapter with no readable file gets an empty docBytes string instead of null.
        byte[] doc = DisclosureFileHelper.getFileBytes(row.getString("url"), false);
        chapter.setDocBytes(doc == null ? "" : Base64.getEncoder().encodeToString(doc));
        return chapter;
    }

    /**
     * 保存章节的组件（modules 为空时不改）与文档（docBytes 为空时不改）
     */
    public static ResultInfo saveChapterDocument(long modelId, long templateId, long reportId, long chapterId,
                                                 String modules, String docBytes) {
        DynamicObject chapter = load(modelId, chapterId);
        if (chapter == null) {
            return ResultInfo.fail(notExist());
        }
        // An empty modules string keeps the existing entries. Any other value replaces them all:
        // "[]" clears them, and each element must be a JSON object or the cast throws.
        if (StringUtils.isNotEmpty(modules)) {
            DynamicObjectCollection entries = chapter.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (Object item : JSON.parseArray(modules)) {
                JSONObject module = (JSONObject) item;
                DynamicObject entry = entries.addNew();
                entry.set("key", module.getString("Key"));
                // getLongValue gives 0 when ModuleId is missing.
                entry.set("module", module.getLongValue("ModuleId"));
            }
        }
        if (StringUtils.isNotEmpty(docBytes)) {
            // The base64 text is uploaded as number + ".docx" under this chapter's id, and the
            // returned url replaces the stored one.
            chapter.set("url", DisclosureFileHelper.uploadGenealFile(CHAPTER, chapterId, chapter.getString("number") + ".docx", docBytes, true));
        }
        // The row is saved even when both inputs were empty.
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return ResultInfo.success();
    }

    /**
     * 新增（chapterId 为 0）或修改模板/报告的章节信息；编码在模板（报告）内唯一，isAutoNumberName 时编码可空（自动生成）
     */
    public static ResultInfo saveChapterInfo(long modelId, long templateId, long reportId, long chapterId, String number,
                                             String name, long permClassId, String description, boolean isAutoNumberName) {
        // With auto numbering, an empty number becomes "CH" followed by a global id, so the checks
        // below pass it.
        if (isAutoNumberName && StringUtils.isEmpty(number)) {
            number = "CH" + GlobalIdUtil.genGlobalLongId();
        }
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "ChapterServiceHelper_0", "epm-far-business"));
        }
        ResultInfo check = FarNumberRule.checkChapterNumber(number);
        if (!check.isSuccess()) {
            return check;
        }
        // A number must be unique within the same model, template and report. For a new chapter
        // chapterId is 0, so the id condition only matters on edit.
        QFilter same = new QFilter("model", "=", modelId).and("template", "=", templateId).and("report", "=", reportId)
                .and("number", "=", number).and("id", "!=", chapterId);
        if (QueryServiceHelper.exists(CHAPTER, same.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterServiceHelper_1", "epm-far-business"), number));
        }
        DynamicObject chapter;
        // An edit loads the row scoped to the model. Template, report, enable, commit status and
        // sequence are set only on insert, so editing keeps them.
        if (chapterId > 0) {
            chapter = load(modelId, chapterId);
            if (chapter == null) {
                return ResultInfo.fail(notExist());
            }
        } else {
            chapter = BusinessDataServiceHelper.newDynamicObject(CHAPTER);
            chapter.set("model", modelId);
            chapter.set("template", templateId);
            chapter.set("report", reportId);
            chapter.set("enable", "1");
            chapter.set("commitstatus", ChapterCommitStatusEnum.UNCOMMIT.getType());
            // A new chapter goes last: it counts the rows with the same template and report and
            // adds 1, e.g. three existing chapters give sequence 4. The count is not filtered by
            // model.
            chapter.set("sequence", QueryServiceHelper.query(CHAPTER, "id", new QFilter("template", "=", templateId)
                    .and("report", "=", reportId).toArray()).size() + 1);
        }
        chapter.set("number", number);
        chapter.set("name", name);
        chapter.set("permclass", permClassId);
        chapter.set("description", description);
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        // The permission class is saved after the row, so it refers to the stored chapter.
        PermClassEntityHelper.savePermClass(chapter, "fidmmodel");
        ResultInfo result = ResultInfo.success();
        // The saved chapter's id is returned as the result data.
        result.setData(chapter.getLong("id"));
        return result;
    }

    /**
     * 报告章节置为定稿（已提交）或草稿
     */
    public static ResultInfo setChapterCheck(long modelId, long reportId, long chapterId, boolean isCheck) {
        // True stores the COMMIT type and false stores UNCOMMIT, through the model-scoped
        // setField.
        return setField(modelId, chapterId, "commitstatus",
                isCheck ? ChapterCommitStatusEnum.COMMIT.getType() : ChapterCommitStatusEnum.UNCOMMIT.getType());
    }

    public static ResultInfo setCommitStatus(long modelId, long templateId, long chapterId, String status) {
        // The status text is stored as given, without checking it against the enum.
        return setField(modelId, chapterId, "commitstatus", status);
    }

    /**
     * @param status 1 启用，0 停用
     */
    public static ResultInfo setEnableStatus(long modelId, long templateId, long chapterId, String status) {
        return setField(modelId, chapterId, "enable", status);
    }

    /**
     * Loads the full row, so the save writes it back with only the one field changed. A chapter
     * outside the model gives the not-exist message.
     */
    private static ResultInfo setField(long modelId, long chapterId, String field, String value) {
        DynamicObject chapter = load(modelId, chapterId);
        if (chapter == null) {
            return ResultInfo.fail(notExist());
        }
        chapter.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return ResultInfo.success();
    }

    /**
     * 与模板中相邻的章节交换顺序：type 为 1 上移，否则下移
     */
    public static ResultInfo moveChapter(long modelId, long templateId, long chapterId, int type) {
        // Only the template's own chapters (report = 0) take part, ordered by current sequence.
        DynamicObject[] chapters = BusinessDataServiceHelper.load(CHAPTER, "id,sequence", new QFilter("model", "=", modelId)
                .and("template", "=", templateId).and("report", "=", 0L).toArray(), "sequence");
        for (int i = 0; i < chapters.length; i++) {
            if (chapters[i].getLong("id") != chapterId) {
                continue;
            }
            // Type 1 targets the previous position; any other value targets the next.
            int other = type == 1 ? i - 1 : i + 1;
            // Moving past either end fails, e.g. with three chapters, moving index 0 up gives -1
            // and moving index 2 down gives 3.
            if (other < 0 || other >= chapters.length) {
                return ResultInfo.fail(type == 1 ? ResManager.loadKDString("已是第一个章节。", "ChapterServiceHelper_2", "epm-far-business")
                        : ResManager.loadKDString("已是最后一个章节。", "ChapterServiceHelper_3", "epm-far-business"));
            }
            swapSequence(chapters, i, other);
            return ResultInfo.success();
        }
        // A chapter id that is not among the template's chapters is reported as no longer
        // existing.
        return ResultInfo.fail(notExist());
    }

    /**
     * 按序号排列的 rows 重新编号，第 i 行与第 other 行交换序号后保存
     */
    static void swapSequence(DynamicObject[] rows, int i, int other) {
        // Renumbering every row to its 1-based position first turns gaps or duplicates into a
        // strict order. For example, stored 1, 3, 7 with i = 2 and other = 1 becomes 1, 2, 3, and
        // then 1, 3, 2, so the last chapter moves up one.
        for (int k = 0; k < rows.length; k++) {
            rows[k].set("sequence", k + 1);
        }
        rows[i].set("sequence", other + 1);
        rows[other].set("sequence", i + 1);
        // Every row is saved, including rows that were only renumbered.
        SaveServiceHelper.save(rows);
    }

    /**
     * 删除模板章节；已提交的不删
     */
    public static ResultInfo deleteChapter(long modelId, long templateId, long chapterId) {
        DynamicObject chapter = load(modelId, chapterId);
        if (chapter == null) {
            return ResultInfo.fail(notExist());
        }
        // A committed chapter is refused before anything is deleted.
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            return ResultInfo.fail(ResManager.loadKDString("章节已提交，不能删除。", "ChapterServiceHelper_4", "epm-far-business"));
        }
        // Permission-class links are removed before the chapter row; the row delete itself matches
        // by id alone.
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CHAPTER)
                .and("entityid", "=", chapterId).toArray());
        DeleteServiceHelper.delete(CHAPTER, new QFilter("id", "=", chapterId).toArray());
        return ResultInfo.success();
    }

    public static boolean hasWritePermissionForTempalte(long modelId, long chapterId) {
        // Template chapters need write permission on the chapter only.
        return PermissionHelper.hasWritePerm(modelId, CHAPTER, chapterId);
    }

    /**
     * 报告章节：对报告和章节都可写
     */
    public static boolean hasWritePermissionForReport(long modelId, long chapterId, long reportId) {
        // The report is checked first; the && short-circuits, so the chapter check is skipped when
        // the report is not writable.
        return PermissionHelper.hasWritePerm(modelId, "fidm_report", reportId) && PermissionHelper.hasWritePerm(modelId, CHAPTER, chapterId);
    }

    private static DynamicObject load(long modelId, long chapterId) {
        // Loads every field, scoped to the model, so a chapter id from another model yields null.
        return BusinessDataServiceHelper.loadSingle(CHAPTER, "*", new QFilter("model", "=", modelId).and("id", "=", chapterId).toArray());
    }

    private static String notExist() {
        return ResManager.loadKDString("章节已不存在。", "ChapterServiceHelper_5", "epm-far-business");
    }
}
