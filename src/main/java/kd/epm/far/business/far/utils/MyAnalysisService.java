/*
 * Makes sure each model has a root catalog for its personal analyses. It checks first and creates
 * the root only when none is found.
 */
package kd.epm.far.business.far.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 我的分析服务
 */
public class MyAnalysisService {

    private static final String CATALOG_ENTITY = "far_myanalysiscatalog";

    /**
     * 体系下没有我的分析根分类时新建（编码、名称为 root，上级为 0）
     *
     * @return 根分类原已存在时为 true
     */
    public static boolean createMyAnalysisCatalogRoot(Long dmModelId) {
        // The root is found by model plus parent 0, not by its number, so a root with any number
        // counts as present.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("parent", "=", 0L)};
        if (QueryServiceHelper.exists(CATALOG_ENTITY, filters)) {
            return true;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY);
        // A new root gets number and name "root", parent 0 and sequence 1, and the single row is
        // saved.
        root.set("model", dmModelId);
        root.set("number", "root");
        root.set("name", "root");
        root.set("parent", 0L);
        root.set("sequence", 1);
        root.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[]{root});
        return false;
    }
}
