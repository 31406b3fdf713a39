/*
 * Static services over the disclosure model entity fidm_model: read the status of several models,
 * set one status on several models at once, and create the starting data of a new model.
 */
package kd.epm.far.business.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;

/**
 * 体系（fidm_model）的状态与初始数据
 */
public class DiscModelService {

    private static final String ENTITY = "fidm_model";

    /**
     * 体系 id -> 含 id、status 的体系
     */
    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] ids) {
        // Unlike updateDiscModelStatus there is no empty check here, so ids must not be null; an
        // id with no record simply has no key in the result.
        Map<Long, DynamicObject> result = new HashMap<>(ids.length);
        for (DynamicObject model : BusinessDataServiceHelper.load(ENTITY, "id,status",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            result.put(model.getLong("id"), model);
        }
        return result;
    }

    /**
     * @param status "1" 启用，"0" 禁用
     */
    public static void updateDiscModelStatus(String status, Object[] ids) {
        // Null or empty ids return before any load or save.
        if (ids == null || ids.length == 0) {
            return;
        }
        DynamicObject[] models = BusinessDataServiceHelper.load(ENTITY, "id,status",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject model : models) {
            model.set("status", status);
        }
        // All loaded models are saved in one update call after every status is set.
        SaveServiceHelper.update(models);
    }

    /**
     * 新体系的基础数据：组件库根目录
     */
    public static void createPrepareData(Long modelId, String appId) {
        ModuleServiceHelper.addCatalogRoot(modelId, "1");
    }
}
