/*
 * Manages chapters held in the chapter library: rows of fidm_chapter whose template and report are
 * both 0, filed under a catalog. save checks the number, name and catalog, and rejects a number
 * already used by another library chapter of the same model. It then loads the existing row or
 * builds a new one, copying a source chapter's document file when one is given, writes the shared
 * fields, saves, and records the permission class. saveAsRepositoryByEPM always routes into save
 * as an insert. Listing and loading reuse ChapterServiceHelper.toChapter and per-row
 * write-permission checks.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.dto.Chapter;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;
import kd.epm.far.business.fidm.chapter.dto.ChapterSimple;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 章节库：不属于模板的章节（template 为 0），按分类（group）管理
 */
public class ChapterRepositoryHelper {

    /**
     * The same entity also holds template and report chapters, so library queries here add
     * template = 0 and report = 0 conditions.
     */
    private static final String CHAPTER = "fidm_chapter";

    /**
     * 新增（从模板章节另存，复制内容）或修改章节库章节；返回章节 id
     */
    public static ResultInfo save(ChapterSaveInput input) {
        String number = input.getNumber();
        // A null name becomes an empty string, so the next check rejects it instead of throwing.
        String name = input.getName() == null ? "" : input.getName().toString();
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "ChapterRepositoryHelper_0", "epm-far-business"));
        }
        // Number format rules live in FarNumberRule; a failing result is returned as is, so the
        // caller sees its message.
        ResultInfo check = FarNumberRule.checkChapterNumber(number);
        if (!check.isSuccess()) {
            return check;
        }
        if (!LongUtil.isvalidLong(input.getCatalogId())) {
            return ResultInfo.fail(ResManager.loadKDString("请选择分类。", "ChapterRepositoryHelper_1", "epm-far-business"));
        }
        // Uniqueness is checked only among library chapters of the same model, so a template or
        // report chapter with the same number does not block the save.
        QFilter same = new QFilter("model", "=", input.getDmModelId()).and("template", "=", 0L).and("report", "=", 0L).and("number", "=", number);
        // On edit, the chapter's own id is added as an exclusion, so keeping an unchanged number
        // is not reported as a duplicate.
        if (LongUtil.isvalidLong(input.getChapterId())) {
            same.and("id", "!=", input.getChapterId());
        }
        if (QueryServiceHelper.exists(CHAPTER, same.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterRepositoryHelper_2", "epm-far-business"), number));
        }
        DynamicObject chapter;
        // Model, enable flag and save-word type are set only on the insert path, so editing a
        // chapter never changes them.
        if (LongUtil.isvalidLong(input.getChapterId())) {
            chapter = BusinessDataServiceHelper.loadSingle(input.getChapterId(), CHAPTER);
        } else {
            chapter = BusinessDataServiceHelper.newDynamicObject(CHAPTER);
            chapter.set("model", input.getDmModelId());
            chapter.set("enable", "1");
            chapter.set("savewordtype", input.getSaveWordType() == null ? null : input.getSaveWordType().getType());
            // The source chapter is read with the non-throwing getChapter, so a deleted source
            // just means no document is copied.
            DynamicObject old = LongUtil.isvalidLong(input.getOldChapterId()) ? DisclosureChapterHelper.getChapter(input.getOldChapterId(), false) : null;
            // The copied file is named after the new number, e.g. number C01 gives C01.json; with
            // no source or an empty url the new chapter has no url.
            if (old != null && StringUtils.isNotEmpty(old.getString("url"))) {
                chapter.set("url", DisclosureFileHelper.copyFile(old.getString("url"), number + ".json"));
            }
        }
        // These fields are written on both the insert and the edit path.
        chapter.set("number", number);
        chapter.set("name", name);
        chapter.set("description", input.getDescription());
        chapter.set("group", input.getCatalogId());
        chapter.set("permclass", input.getPermClassId());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        // The permission class is recorded after the row is saved, so it refers to the stored
        // chapter.
        PermClassEntityHelper.savePermClass(chapter, "fidmmodel");
        ResultInfo result = ResultInfo.success();
        // The chapter id is returned as the result data, so callers can select or reload the saved
        // chapter.
        result.setData(chapter.getLong("id"));
        return result;
    }

    /**
     * 删除章节库章节；被模板章节引用的不删
     */
    public static ResultInfo deleteChapter(Long modelId, Long chapterId) {
        // Permission-class link rows are matched by entity name and chapter id; the chapter row
        // itself is deleted only when it also belongs to the given model. Success is returned
        // whatever the delete counts are.
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CHAPTER)
                .and("entityid", "=", chapterId).toArray());
        DeleteServiceHelper.delete(CHAPTER, new QFilter("id", "=", chapterId).and("model", "=", modelId).toArray());
        return ResultInfo.success();
    }

    /**
     * 体系的章节库章节，按编码
     */
    public static List<ChapterSimple> getChapters(long modelId) {
        List<ChapterSimple> list = new ArrayList<>();
        // Rows come back ordered by number. Each row runs its own permission check.
        for (DynamicObject row : QueryServiceHelper.query(CHAPTER, "id,number,name,sequence,enable", new QFilter("model", "=", modelId)
                .and("template", "=", 0L).and("report", "=", 0L).toArray(), "number")) {
            ChapterSimple chapter = new ChapterSimple();
            chapter.setId(row.getLong("id"));
            chapter.setNumber(row.getString("number"));
            chapter.setName(row.getString("name"));
            chapter.setSequence(row.getInt("sequence"));
            chapter.setEnable(row.getString("enable"));
            // Catalog id 0 skips the catalog check, so only write permission on the chapter itself
            // sets the flag.
            chapter.setWritePermission(hasWritePermission(modelId, row.getLong("id"), 0));
            list.add(chapter);
        }
        return list;
    }

    /**
     * 章节库章节及其文档；dimMembers 为取数的维度成员（文档不随之变化）
     */
    public static Chapter getChapter(long modelId, long chapterId, Map<String, Long> dimMembers) {
        // Loads every field, restricted to the model and to rows with template 0; returns null
        // when nothing matches.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(CHAPTER, "*", new QFilter("model", "=", modelId)
                .and("id", "=", chapterId).and("template", "=", 0L).toArray());
        return row == null ? null : ChapterServiceHelper.toChapter(row);
    }

    /**
     * 客户端把模板章节另存为章节库章节（复制其文档）
     */
    public static ResultInfo saveAsRepositoryByEPM(ChapterSaveInput input) {
        // Forcing the id to 0 makes save take the insert path even if the input carried an id.
        // EPMCLIENT is written as the save-word type, which save stores only on new rows.
        input.setChapterId(0L);
        input.setSaveWordType(OpenWordEnum.EPMCLIENT);
        return save(input);
    }

    public static ResultInfo setEnableStatus(long modelId, long chapterId, boolean enable) {
        // Only id and enable are loaded, scoped to the model, so a chapter of another model is
        // reported as missing.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(CHAPTER, "id,enable",
                new QFilter("model", "=", modelId).and("id", "=", chapterId).toArray());
        if (chapter == null) {
            return ResultInfo.fail(ResManager.loadKDString("章节已不存在。", "ChapterRepositoryHelper_3", "epm-far-business"));
        }
        chapter.set("enable", enable ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        return ResultInfo.success();
    }

    /**
     * @param catalogId 分类（不为 0 时还须对分类可写）
     */
    public static boolean hasWritePermission(long modelId, long chapterId, long catalogId) {
        // The && short-circuits, so the catalog check runs only when the chapter is writable.
        // catalogId 0 means the chapter check alone decides.
        return PermissionHelper.hasWritePerm(modelId, CHAPTER, chapterId)
                && (catalogId == 0 || PermissionHelper.hasWritePerm(modelId, "fidm_chaptergroup", catalogId));
    }
}
