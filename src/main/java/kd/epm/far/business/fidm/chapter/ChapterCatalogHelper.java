/*
 * Manages one model's chapter-library catalogs in entity fidm_chaptergroup. It lists them by
 * sequence with an optional write-permission filter, creates or updates one, deletes one that is
 * empty, and moves one among its siblings. Order is kept in the sequence field: a new catalog sets
 * it to its sibling count plus one, and moveCatalog changes it by swapping with a neighbour.
 * Failures come back as a ResultInfo with a localized message, not as exceptions.
 */
package kd.epm.far.business.fidm.chapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.chapter.dto.ChapterCatalog;

/**
 * 章节库分类
 */
public class ChapterCatalogHelper {

    /**
     * 删除分类：有下级分类或章节时不删
     */
    public static ResultInfo deleteChapterCatalog(Long modelId, Long catalogId) {
        // Child catalogs are checked first, so a catalog with both children and chapters reports
        // the child-catalog message. This check matches parent only, while the chapter check below
        // also matches the model.
        if (QueryServiceHelper.exists("fidm_chaptergroup", new QFilter("parent", "=", catalogId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("分类下存在下级分类，不能删除。", "ChapterCatalogHelper_0", "epm-far-business"));
        }
        if (QueryServiceHelper.exists("fidm_chapter", new QFilter("group", "=", catalogId).and("model", "=", modelId).toArray())) {
            return ResultInfo.fail(ResManager.loadKDString("分类下存在章节，不能删除。", "ChapterCatalogHelper_1", "epm-far-business"));
        }
        // Deletes only this one row; the checks above found no child catalogs or chapters under
        // it.
        DeleteServiceHelper.delete("fidm_chaptergroup", new QFilter("id", "=", catalogId).toArray());
        return ResultInfo.success();
    }

    /**
     * 体系的章节库分类，按序号；onlyWritePermission 时只要当前用户可写的
     */
    public static List<ChapterCatalog> getChapterCatalogs(long modelId, boolean onlyWritePermission) {
        List<ChapterCatalog> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_chaptergroup", "id,number,name,parent.id,permclass.id,instruction,sequence",
                new QFilter("model", "=", modelId).toArray(), "sequence")) {
            // Permission is checked once for each row, and rows the user cannot write are left out
            // of the list.
            if (onlyWritePermission && !hasWritePermission(modelId, row.getLong("id"))) {
                continue;
            }
            ChapterCatalog catalog = new ChapterCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setParentId(row.getLong("parent.id"));
            catalog.setPermClassId(row.getLong("permclass.id"));
            catalog.setDescription(row.getString("instruction"));
            catalog.setSequence(row.getInt("sequence"));
            list.add(catalog);
        }
        return list;
    }

    /**
     * 新增（id 为 0，放在上级分类的最后）或修改分类；编码在体系内唯一
     */
    public static ResultInfo saveChapterCatalog(long modelId, ChapterCatalog catalog) {
        if (StringUtils.isEmpty(catalog.getNumber()) || StringUtils.isEmpty(catalog.getName())) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "ChapterCatalogHelper_2", "epm-far-business"));
        }
        // Leaves out the catalog's own id so that an update may keep its number. For a new catalog
        // with id 0, every existing row passes the id condition.
        QFilter same = new QFilter("model", "=", modelId).and("number", "=", catalog.getNumber()).and("id", "!=", catalog.getId());
        if (QueryServiceHelper.exists("fidm_chaptergroup", same.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "ChapterCatalogHelper_3", "epm-far-business"), catalog.getNumber()));
        }
        DynamicObject row;
        // An id above 0 loads the existing row. Parent and sequence are set only for new rows, so
        // saving an existing catalog does not move it.
        if (catalog.getId() > 0) {
            row = BusinessDataServiceHelper.loadSingle(catalog.getId(), "fidm_chaptergroup");
        } else {
            row = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
            row.set("model", modelId);
            row.set("parent", catalog.getParentId());
            // Sequence is the current sibling count plus one; for example, three catalogs under
            // the parent give 4.
            row.set("sequence", QueryServiceHelper.query("fidm_chaptergroup", "id",
                    new QFilter("parent", "=", catalog.getParentId()).and("model", "=", modelId).toArray()).size() + 1);
        }
        row.set("number", catalog.getNumber());
        row.set("name", catalog.getName());
        row.set("permclass", catalog.getPermClassId());
        row.set("instruction", catalog.getDescription());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The id is read from the row after saving and returned as the result's data, so the
        // caller gets a newly created catalog's id.
        catalog.setId(row.getLong("id"));
        ResultInfo result = ResultInfo.success();
        result.setData(catalog.getId());
        return result;
    }

    public static ResultInfo moveChapterCatalog(long modelId, long catalogId, int type) {
        return moveCatalog("fidm_chaptergroup", modelId, catalogId, type);
    }

    /**
     * 分类实体 entity 中与同级相邻的分类交换顺序：type 为 1 上移，否则下移
     */
    public static ResultInfo moveCatalog(String entity, long modelId, long catalogId, int type) {
        DynamicObject catalog = QueryServiceHelper.queryOne(entity, "parent.id", new QFilter("id", "=", catalogId).toArray());
        if (catalog == null) {
            return ResultInfo.fail(ResManager.loadKDString("分类已不存在。", "ChapterCatalogHelper_4", "epm-far-business"));
        }
        // Siblings are loaded in sequence order from the same parent and model, so indexes i-1 and
        // i+1 are the neighbours above and below.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,sequence", new QFilter("model", "=", modelId)
                .and("parent", "=", catalog.getLong("parent.id")).toArray(), "sequence");
        for (int i = 0; i < rows.length; i++) {
            int other = type == 1 ? i - 1 : i + 1;
            // For example, with siblings A, B, C, moving B with type 1 swaps positions 1 and 0.
            // Moving A with type 1 gives other = -1, so no swap happens and the loop ends in the
            // first-or-last failure.
            if (rows[i].getLong("id") == catalogId && other >= 0 && other < rows.length) {
                ChapterServiceHelper.swapSequence(rows, i, other);
                return ResultInfo.success();
            }
        }
        return ResultInfo.fail(ResManager.loadKDString("分类已在最前或最后。", "ChapterCatalogHelper_5", "epm-far-business"));
    }

    public static boolean hasWritePermission(long modelId, long catalogId) {
        // Delegates to PermissionHelper for the write right on this catalog within the model.
        return PermissionHelper.hasWritePerm(modelId, "fidm_chaptergroup", catalogId);
    }
}
