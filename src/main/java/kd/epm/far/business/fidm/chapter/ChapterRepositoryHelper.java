package kd.epm.far.business.fidm.chapter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.dto.ChapterSaveInput;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 章节库：不属于模板的章节（template 为 0），按分类（group）管理
 */
public class ChapterRepositoryHelper {

    private static final String CHAPTER = "fidm_chapter";

    /**
     * 新增（从模板章节另存，复制内容）或修改章节库章节；返回章节 id
     */
    public static ResultInfo save(ChapterSaveInput input) {
        String number = input.getNumber();
        String name = input.getName() == null ? "" : input.getName().toString();
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "ChapterRepositoryHelper_0", "epm-far-business"));
        }
        ResultInfo check = FarNumberRule.checkChapterNumber(number);
        if (!check.isSuccess()) {
            return check;
        }
        if (!LongUtil.isvalidLong(input.getCatalogId())) {
            return ResultInfo.fail(ResManager.loadKDString("请选择分类。", "ChapterRepositoryHelper_1", "epm-far-business"));
        }
        QFilter same = new QFilter("model", "=", input.getDmModelId()).and("template", "=", 0L).and("report", "=", 0L).and("number", "=", number);
        if (LongUtil.isvalidLong(input.getChapterId())) {
            same.and("id", "!=", input.getChapterId());
        }
        if (QueryServiceHelper.exists(CHAPTER, same.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterRepositoryHelper_2", "epm-far-business"), number));
        }
        DynamicObject chapter;
        if (LongUtil.isvalidLong(input.getChapterId())) {
            chapter = BusinessDataServiceHelper.loadSingle(input.getChapterId(), CHAPTER);
        } else {
            chapter = BusinessDataServiceHelper.newDynamicObject(CHAPTER);
            chapter.set("model", input.getDmModelId());
            chapter.set("enable", "1");
            chapter.set("savewordtype", input.getSaveWordType() == null ? null : input.getSaveWordType().getType());
            DynamicObject old = LongUtil.isvalidLong(input.getOldChapterId()) ? DisclosureChapterHelper.getChapter(input.getOldChapterId(), false) : null;
            if (old != null && StringUtils.isNotEmpty(old.getString("url"))) {
                chapter.set("url", DisclosureFileHelper.copyFile(old.getString("url"), number + ".json"));
            }
        }
        chapter.set("number", number);
        chapter.set("name", name);
        chapter.set("description", input.getDescription());
        chapter.set("group", input.getCatalogId());
        chapter.set("permclass", input.getPermClassId());
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        PermClassEntityHelper.savePermClass(chapter, "fidmmodel");
        ResultInfo result = ResultInfo.success();
        result.setData(chapter.getLong("id"));
        return result;
    }

    /**
     * 删除章节库章节；被模板章节引用的不删
     */
    public static ResultInfo deleteChapter(Long modelId, Long chapterId) {
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CHAPTER)
                .and("entityid", "=", chapterId).toArray());
        DeleteServiceHelper.delete(CHAPTER, new QFilter("id", "=", chapterId).and("model", "=", modelId).toArray());
        return ResultInfo.success();
    }
}
