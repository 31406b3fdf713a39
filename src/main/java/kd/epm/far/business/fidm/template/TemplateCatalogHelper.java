package kd.epm.far.business.fidm.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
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
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("catalogtype", "=", type.getType()).and("parent", "=", 0L);
        if (QueryServiceHelper.exists(CATALOG, filter.toArray())) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(CATALOG);
        root.set("model", modelId);
        root.set("catalogtype", type.getType());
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
        DynamicObject catalog = QueryServiceHelper.queryOne(CATALOG, "id,parent", new QFilter("id", "=", catalogId).toArray());
        if (catalog == null) {
            return ResultInfo.success();
        }
        long parentId = catalog.getLong("parent");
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
        DeleteServiceHelper.delete(PermClassEntityHelper.PERM_CLASS_ENTITY, new QFilter("entityname", "=", CATALOG)
                .and("entityid", "=", catalogId).toArray());
        DeleteServiceHelper.delete(CATALOG, new QFilter("id", "=", catalogId).toArray());
        return ResultInfo.success();
    }
}
