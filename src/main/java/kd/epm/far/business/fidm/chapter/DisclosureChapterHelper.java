/*
 * Form-side helpers for fidm_chapter rows: loading chapters, opening the modal add and edit forms,
 * switching commit and enable flags with user notifications, deleting, reordering, and building
 * preview dimensions. Loads go through getChapter, which either throws a KDBizException or returns
 * null, depending on the caller. The status and delete methods use the null form, so a missing
 * chapter ends in a notification or a false result instead of an exception. It also creates a
 * model's root chapter-library catalog on demand, and derives preview dimensions from a template's
 * parameter and default-member entries.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 模板下的章节（fidm_chapter）：读取、新增编辑页、提交撤回、启用停用、删除、排序
 */
public class DisclosureChapterHelper {

    /**
     * Entity key used for loads, saves, deletes and the form id of the add and edit pages.
     */
    private static final String CHAPTER = "fidm_chapter";

    /**
     * The throwing variant, used by openEdit, updateSequence and getPreviewVars, so a missing
     * chapter there raises an exception.
     */
    public static DynamicObject getChapter(Long chapterId) {
        return getChapter(chapterId, true);
    }

    /**
     * @param throwIfMissing 章节不存在时抛出异常，否则返回 null
     */
    public static DynamicObject getChapter(Long chapterId, boolean throwIfMissing) {
        // An invalid id skips the query and counts as missing.
        DynamicObject chapter = LongUtil.isvalidLong(chapterId) ? BusinessDataServiceHelper.loadSingle(chapterId, CHAPTER) : null;
        if (chapter == null && throwIfMissing) {
            throw new KDBizException(ResManager.loadKDString("章节不存在或已删除。", "DisclosureChapterHelper_0", "epm-far-business"));
        }
        return chapter;
    }

    public static DynamicObject getChapterInfo(Long chapterId) {
        // Reads only the light columns by id, without a model condition; returns null when not
        // found.
        return QueryServiceHelper.queryOne(CHAPTER, "id,number,name,description,url",
                new QFilter[]{new QFilter("id", "=", chapterId)});
    }

    /**
     * 体系的章节库根分类，没有时新建
     */
    public static DynamicObject getAndCreateChapterCatalogRoot(Long modelId) {
        // The root is the catalog with parent 0 in the model.
        QFilter filter = new QFilter("model", "=", modelId).and("parent", "=", 0L);
        DynamicObject root = QueryServiceHelper.queryOne("fidm_chaptergroup", "id", filter.toArray());
        // An existing root is returned as is; an invalid model id returns null without creating
        // anything.
        if (root != null || !LongUtil.isvalidLong(modelId)) {
            return root;
        }
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
        catalog.set("model", modelId);
        catalog.set("number", "root");
        catalog.set("name", ResManager.loadKDString("章节库", "DisclosureChapterHelper_1", "epm-far-business"));
        catalog.set("parent", 0L);
        catalog.set("sequence", 1);
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        // Queried again after saving, so the created root has the same id-only shape as one that
        // was found.
        return QueryServiceHelper.queryOne("fidm_chaptergroup", "id", filter.toArray());
    }

    public static void openAdd(IFormView view, IFormPlugin plugin, Long modelId, Long templateId, int saveWordType) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(CHAPTER);
        // Opens the chapter form as a modal in add mode, passing model, template and save-word
        // type as custom parameters.
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("templateId", templateId);
        param.setCustomParam("savewordtype", saveWordType);
        param.setCaption(ResManager.loadKDString("新增章节", "DisclosureChapterHelper_2", "epm-far-business"));
        // The close callback's action id is the entity key, which differs from openEdit's
        // fidm_chapter_edit, so the plugin can tell the two closes apart.
        param.setCloseCallBack(new CloseCallBack(plugin, CHAPTER));
        view.showForm(param);
    }

    public static void openEdit(IFormView view, IFormPlugin plugin, Long chapterId) {
        // The throwing load stops here before any form opens. Model and template ids for the form
        // are then read from the row.
        DynamicObject chapter = getChapter(chapterId);
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(CHAPTER);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setPkId(chapterId);
        param.setStatus(OperationStatus.EDIT);
        param.setCustomParam("KEY_MODEL_ID", chapter.getLong("model.id"));
        param.setCustomParam("templateId", chapter.getLong("template.id"));
        param.setCaption(ResManager.loadKDString("编辑章节", "DisclosureChapterHelper_3", "epm-far-business"));
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_edit"));
        view.showForm(param);
    }

    public static boolean commit(IFormView view, Long templateId, Long chapterId) {
        return setCommitStatus(view, chapterId, ChapterCommitStatusEnum.COMMIT,
                ResManager.loadKDString("章节已提交。", "DisclosureChapterHelper_4", "epm-far-business"),
                ResManager.loadKDString("提交成功。", "DisclosureChapterHelper_5", "epm-far-business"));
    }

    public static boolean sendback(IFormView view, Long templateId, Long chapterId) {
        return setCommitStatus(view, chapterId, ChapterCommitStatusEnum.UNCOMMIT,
                ResManager.loadKDString("章节未提交，不能撤回。", "DisclosureChapterHelper_6", "epm-far-business"),
                ResManager.loadKDString("撤回成功。", "DisclosureChapterHelper_7", "epm-far-business"));
    }

    private static boolean setCommitStatus(IFormView view, Long chapterId, ChapterCommitStatusEnum status, String sameTip, String okTip) {
        DynamicObject chapter = getChapter(chapterId, false);
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“章节”。", "DisclosureChapterHelper_8", "epm-far-business"));
            return false;
        }
        String current = chapter.getString("commitstatus");
        boolean committed = ChapterCommitStatusEnum.COMMIT.getType().equals(current);
        // The change is refused when the current state already matches the target, e.g. committing
        // a committed chapter shows sameTip and returns false. Any status other than COMMIT counts
        // as uncommitted, so sendback on such a row shows the not-committed tip.
        if (committed == (status == ChapterCommitStatusEnum.COMMIT)) {
            view.showTipNotification(sameTip);
            return false;
        }
        // Saved only after the state check, and success is shown only after the save.
        chapter.set("commitstatus", status.getType());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        view.showSuccessNotification(okTip);
        return true;
    }

    public static void enable(IFormView view, Long templateId, Long chapterId) {
        setStatus(view, chapterId, "1", ResManager.loadKDString("启用成功。", "DisclosureChapterHelper_9", "epm-far-business"));
    }

    public static void disable(IFormView view, Long templateId, Long chapterId) {
        setStatus(view, chapterId, "0", ResManager.loadKDString("停用成功。", "DisclosureChapterHelper_10", "epm-far-business"));
    }

    /**
     * Unlike setCommitStatus, no same-state check is made: the flag is saved and success is shown
     * even when nothing changes.
     */
    private static void setStatus(IFormView view, Long chapterId, String status, String okTip) {
        DynamicObject chapter = getChapter(chapterId, false);
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“章节”。", "DisclosureChapterHelper_8", "epm-far-business"));
            return;
        }
        chapter.set("enable", status);
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        view.showSuccessNotification(okTip);
    }

    /**
     * 删除章节及其权限类关联；已提交的章节不能删除
     */
    public static boolean delete(IFormView view, IFormPlugin plugin, Long modelId, Long chapterId) {
        DynamicObject chapter = getChapter(chapterId, false);
        // A missing chapter returns false without a notification.
        if (chapter == null) {
            return false;
        }
        // A committed chapter is refused with a tip, and nothing is deleted.
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            view.showTipNotification(ResManager.loadKDString("章节已提交，不能删除。", "DisclosureChapterHelper_11", "epm-far-business"));
            return false;
        }
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CHAPTER)
                .and("entityid", "=", chapterId).toArray());
        // True only when at least one chapter row was removed; the permission links are deleted
        // first either way.
        return DeleteServiceHelper.delete(CHAPTER, new QFilter("id", "=", chapterId).toArray()) > 0;
    }

    /**
     * 按章节 id（文本）改顺序号
     */
    public static void updateSequence(Map<String, Integer> sequenceData) {
        for (Map.Entry<String, Integer> entry : sequenceData.entrySet()) {
            // Keys are chapter ids as text, parsed with LongUtil.toLong. The throwing load means
            // an unknown id stops the loop with an exception.
            DynamicObject chapter = getChapter(LongUtil.toLong(entry.getKey()));
            chapter.set("sequence", entry.getValue());
            // Each chapter is saved separately.
            SaveServiceHelper.save(new DynamicObject[]{chapter});
        }
    }

    /**
     * 预览章节时可选的维度：章节所属模板的参数维度，成员为模板在该维度的默认成员（没有时为空）
     */
    public static List<DimensionInfo> getPreviewVars(long modelId, long chapterId) {
        // Uses the throwing load, so an unknown chapter raises. A chapter without a template gives
        // an empty list.
        DynamicObject chapter = getChapter(chapterId);
        DynamicObject template = chapter.getDynamicObject("template") == null ? null
                : BusinessDataServiceHelper.loadSingle(chapter.getDynamicObject("template").getLong("id"), "fidm_template");
        List<DimensionInfo> result = new ArrayList<>();
        if (template == null) {
            return result;
        }
        Map<Long, Long> defaults = new HashMap<>();
        // Maps dimension id to default member id; a later entry for the same dimension overwrites
        // an earlier one.
        for (DynamicObject entry : template.getDynamicObjectCollection("defmembentry")) {
            defaults.put(entry.getLong("defdimension"), entry.getLong("defmemberid"));
        }
        Map<Long, DimensionInfo> dims = new HashMap<>();
        // Indexes the model's dimensions by id, so template entries can be matched to
        // DimensionInfo objects.
        new ModelStrategyEx(modelId).getDim().getDimList().forEach(dim -> dims.put(dim.getId(), dim));
        for (DynamicObject entry : template.getDynamicObjectCollection("parammembentry")) {
            DimensionInfo dim = dims.get(entry.getLong("paramdimension"));
            // Parameter dimensions that the model no longer lists are skipped.
            if (dim == null) {
                continue;
            }
            List<DimMemberInfo> members = new ArrayList<>();
            Long memberId = defaults.get(dim.getId());
            // An absent or 0 default leaves the member list empty. For example, default member 88
            // gives one member with only id 88 set.
            if (memberId != null && memberId != 0L) {
                DimMemberInfo member = new DimMemberInfo();
                member.setId(memberId);
                members.add(member);
            }
            dim.setMembers(members);
            result.add(dim);
        }
        return result;
    }
}
