/*
 * Maintains the tree of template catalogs in fidm_tmplcatalog. Each row holds a model, a catalog
 * type, a parent id (0 for a root) and a sequence among its siblings. addCatalogRoot creates a
 * root per model and type. addCatalog appends a child at the end, and updateCatalog edits one in
 * place; both go through setInfo, which saves the row and writes its permission-class link.
 * deleteCatalog moves the catalog's templates and child catalogs up to its parent before removing
 * it. Moving is delegated to ChapterCatalogHelper with this entity name.
 */
package kd.epm.far.business.fidm.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.chapter.ChapterCatalogHelper;
import kd.epm.far.business.fidm.template.dto.TempCatalog;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 模板分类（fidm_tmplcatalog）
 */
public class TemplateCatalogHelper {

    private static final String CATALOG = "fidm_tmplcatalog";

    /**
     * 体系下该类目录没有根节点时新建
     */
    public static void addCatalogRoot(Long modelId, DiscTemplateCatalogTypeEnum type) {
        // Returns without doing anything when LongUtil.isvalidLong rejects the model id.
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        // A root is the row with parent 0 for this model and type. If one is found, nothing is
        // written, so calling this again after a root exists adds no second root.
        QFilter filter = new QFilter("model", "=", modelId).and("catalogtype", "=", type.getType()).and("parent", "=", 0L);
        if (QueryServiceHelper.exists(CATALOG, filter.toArray())) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(CATALOG);
        root.set("model", modelId);
        root.set("catalogtype", type.getType());
        // Every root gets the fixed number "root", the enum's name, sequence 1 and status "C".
        root.set("number", "root");
        root.set("name", type.getName());
        root.set("parent", 0L);
        root.set("sequence", 1);
        root.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{root});
    }

    /**
     * 删除分类：其下的模板和下级分类移到它的上级分类
     */
    public static ResultInfo deleteCatalog(Long modelId, Long catalogId) {
        // The lookup is by id alone. A missing catalog counts as success, so deleting twice is
        // harmless.
        DynamicObject catalog = QueryServiceHelper.queryOne(CATALOG, "id,parent", new QFilter("id", "=", catalogId).toArray());
        if (catalog == null) {
            return ResultInfo.success();
        }
        long parentId = catalog.getLong("parent");
        // Reparenting happens before the delete, so no template or child catalog is left pointing
        // at the removed id. For catalog 5 under parent 2, its templates and sub-catalogs move to
        // 2; for a root they move to parent 0. Templates are limited to modelId, while children
        // are found by parent alone.
        DynamicObject[] templates = BusinessDataServiceHelper.load("fidm_template", "id,templatecatalog",
                new QFilter("templatecatalog", "=", catalogId).and("model", "=", modelId).toArray());
        for (DynamicObject template : templates) {
            template.set("templatecatalog", parentId);
        }
        SaveServiceHelper.save(templates);
        DynamicObject[] children = BusinessDataServiceHelper.load(CATALOG, "id,parent", new QFilter("parent", "=", catalogId).toArray());
        for (DynamicObject child : children) {
            child.set("parent", parentId);
        }
        SaveServiceHelper.save(children);
        // The catalog's permission-class link is matched by entity name and id, then the row
        // itself is deleted.
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CATALOG)
                .and("entityid", "=", catalogId).toArray());
        DeleteServiceHelper.delete(CATALOG, new QFilter("id", "=", catalogId).toArray());
        return ResultInfo.success();
    }

    /**
     * 体系的披露模板分类，按序号；catalogIds 不为 null 时只取这些，onlyWritePermission 时只要当前用户可写的
     */
    public static List<TempCatalog> getCatalogs(long modelId, List<Long> catalogIds, boolean onlyWritePermission) {
        // Only TMPL_CATALOG rows are returned, ordered by sequence. Permission is checked with one
        // call per row, after the query.
        QFilter filter = new QFilter("model", "=", modelId).and("catalogtype", "=", DiscTemplateCatalogTypeEnum.TMPL_CATALOG.getType());
        if (catalogIds != null) {
            filter.and("id", "in", catalogIds);
        }
        List<TempCatalog> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOG, "id,number,name,parent.id,permclass.id,description,sequence",
                filter.toArray(), "sequence")) {
            if (onlyWritePermission && !hasWritePermission(modelId, row.getLong("id"))) {
                continue;
            }
            TempCatalog catalog = new TempCatalog();
            catalog.setId(row.getLong("id"));
            catalog.setNumber(row.getString("number"));
            catalog.setName(row.getString("name"));
            catalog.setParentId(row.getLong("parent.id"));
            catalog.setPermClassId(row.getLong("permclass.id"));
            catalog.setDescription(row.getString("description"));
            catalog.setSequence(row.getInt("sequence"));
            list.add(catalog);
        }
        return list;
    }

    /**
     * 在上级分类下新增分类（排在最后）；编码在体系内唯一。结果数据为分类 id
     */
    public static ResultInfo addCatalog(long modelId, String number, String name, long parentId, long permClassId, String description) {
        // The number must be unique across the whole model, whatever the catalog type.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "TemplateCatalogHelper_0", "epm-far-business"));
        }
        if (QueryServiceHelper.exists(CATALOG, new QFilter("model", "=", modelId).and("number", "=", number).toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "TemplateCatalogHelper_1", "epm-far-business"), number));
        }
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(CATALOG);
        catalog.set("model", modelId);
        catalog.set("catalogtype", DiscTemplateCatalogTypeEnum.TMPL_CATALOG.getType());
        catalog.set("parent", parentId);
        // Sequence is the count of existing rows under the same parent in the model plus one:
        // three siblings give 4.
        catalog.set("sequence", QueryServiceHelper.query(CATALOG, "id", new QFilter("parent", "=", parentId)
                .and("model", "=", modelId).toArray()).size() + 1);
        catalog.set("status", "C");
        catalog.set("number", number);
        // setInfo saves the row, so the id read afterwards is the saved catalog's id.
        setInfo(catalog, name, permClassId, description);
        ResultInfo result = ResultInfo.success();
        result.setData(catalog.getLong("id"));
        return result;
    }

    public static ResultInfo updateCatalog(long modelId, long catalogId, String name, long permClassId, String description) {
        // The catalog must belong to modelId. A missing catalog fails before the name check; the
        // number cannot be changed here.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(CATALOG, "*",
                new QFilter("model", "=", modelId).and("id", "=", catalogId).toArray());
        if (catalog == null) {
            return ResultInfo.fail(ResManager.loadKDString("分类已不存在。", "TemplateCatalogHelper_2", "epm-far-business"));
        }
        if (StringUtils.isEmpty(name)) {
            return ResultInfo.fail(ResManager.loadKDString("请填写编码和名称。", "TemplateCatalogHelper_0", "epm-far-business"));
        }
        setInfo(catalog, name, permClassId, description);
        return ResultInfo.success();
    }

    /**
     * Shared by add and update: saves the row, then writes its permission-class link under
     * "fidmmodel".
     */
    private static void setInfo(DynamicObject catalog, String name, long permClassId, String description) {
        catalog.set("name", name);
        catalog.set("permclass", permClassId);
        catalog.set("description", description);
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        PermClassEntityHelper.savePermClass(catalog, "fidmmodel");
    }

    /**
     * 与同级相邻的分类交换顺序：type 为 1 上移，否则下移
     */
    public static ResultInfo moveCatalog(long modelId, long catalogId, int type) {
        // ChapterCatalogHelper does the move, working on this class's entity name.
        return ChapterCatalogHelper.moveCatalog(CATALOG, modelId, catalogId, type);
    }

    public static boolean hasWritePermission(long modelId, long catalogId) {
        return PermissionHelper.hasWritePerm(modelId, CATALOG, catalogId);
    }
}
