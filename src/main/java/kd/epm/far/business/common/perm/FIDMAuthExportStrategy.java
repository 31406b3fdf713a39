/*
 * Exports a disclosure model's data-permission records as rows of the import entity and passes
 * them to ExportUtil, which writes an xlsx named after the form. Records are filtered by model and
 * by the app of their permission class, optionally narrowed to chosen ids, and loaded in id order.
 * Each record becomes one new row carrying the model number, the grantee object, the class number
 * and the permission value.
 */
package kd.epm.far.business.common.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.business.export.ExportUtil;
import kd.epm.far.business.common.business.export.strategy.ExportExecuteStrategy;

/**
 * 导出体系的数据权限（bcm_auth_info），行的格式即数据权限引入（entityName）的格式，导出的文件可再引入。
 * params：modelId 体系，app 应用，idList 只导出这些记录（可无）。
 */
public class FIDMAuthExportStrategy implements ExportExecuteStrategy {

    @Override
    public String export(String appId, Long templateId, String formId, String entityName, Map<String, Object> params) {
        Object modelId = params.get("modelId");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fidmmodel", "=", modelId));
        filters.add(new QFilter("authclass.app", "=", params.get("app")));
        Object ids = params.get("idList");
        // Only a Collection narrows the export; null or any other type exports every record
        // matching model and app.
        if (ids instanceof Collection) {
            filters.add(new QFilter("id", "in", ids));
        }
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        DynamicObject[] auths = BusinessDataServiceHelper.load("bcm_auth_info",
                "id,users,usertype,username,authclass,data_auth", filters.toArray(new QFilter[0]), "id");
        DynamicObject[] rows = new DynamicObject[auths.length];
        for (int i = 0; i < auths.length; i++) {
            DynamicObject auth = auths[i];
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
            row.set("model_number", model.getString("number"));
            String userType = auth.getString("usertype");
            // usertype holds the entity name of the grantee, either user or user group, so the
            // stored id is reloaded from that entity to give the row a full reference object.
            row.set("users", BusinessDataServiceHelper.loadSingle(auth.getLong("users"), userType, "id,number,name"));
            row.set("username", auth.getString("username"));
            row.set("usertype", userType);
            row.set("auth", auth.getString("authclass.number"));
            row.set("data_auth", auth.getString("data_auth"));
            rows[i] = row;
        }
        return ExportUtil.export(rows, templateId, appId, entityName, formId + ".xlsx");
    }
}
