package kd.epm.far.business.fidm.chapter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.util.ResultInfo;

/**
 * 章节库分类
 */
public class ChapterCatalogHelper {

    /**
     * 删除分类：有下级分类或章节时不删
     */
    public static ResultInfo deleteChapterCatalog(Long modelId, Long catalogId) {
        if (QueryServiceHelper.exists("fidm_chaptergroup", new QFilter("parent", "=", catalogId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("分类下存在下级分类，不能删除。", "ChapterCatalogHelper_0", "epm-far-business"));
        }
        if (QueryServiceHelper.exists("fidm_chapter", new QFilter("group", "=", catalogId).and("model", "=", modelId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("分类下存在章节，不能删除。", "ChapterCatalogHelper_1", "epm-far-business"));
        }
        DeleteServiceHelper.delete("fidm_chaptergroup", new QFilter("id", "=", catalogId).toArray());
        return ResultInfo.success();
    }
}
