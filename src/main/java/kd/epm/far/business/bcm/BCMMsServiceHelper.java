package kd.epm.far.business.bcm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并系统的服务：报表模板（bcm_templateentity：model、number、name、status，1 为启用）
 */
public class BCMMsServiceHelper {

    /**
     * 合并模型中启用的报表模板：id -> “编码 名称”，按编码排序
     */
    public static Map<Long, String> getTemplate(Long modelId) {
        Map<Long, String> templates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            templates.put(row.getLong("id"), row.getString("number") + " " + row.getString("name"));
        }
        return templates;
    }
}
