/*
 * Saves a client-side component into the component repository and returns section dimensions for a
 * report slice component. Saving validates first, then builds a new repository record from the
 * arguments and the raw JSON, saves it, records its permission class and returns the generated id.
 * The slice query looks up the component within the model and passes its template id to the BCM
 * service.
 */
package kd.epm.far.business.epmclient;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;
import kd.epm.far.business.epmclient.util.ConvertUtil;

/**
 * 客户端的组件：另存到组件库、报表切片组件的维度
 */
public class EpmModuleServiceHelper {

    /**
     * 客户端的组件（moduleJson，类型取其 type）存入组件库，启用；输出数据为组件 id
     */
    public static EpmApiOutput saveAsModule(long modelId, String number, String name, long catalogId, long permClassId,
                                            String description, String moduleJson, String chartTemplateData) {
        ResultInfo check = ModuleServiceHelper.checkModule(modelId, number, name, catalogId, description, moduleJson);
        if (!check.isSuccess()) {
            return ConvertUtil.toApiOutput(check);
        }
        // A null or empty JSON string yields an empty object, so the stored type is null instead
        // of parsing failing.
        JSONObject json = moduleJson == null || moduleJson.isEmpty() ? new JSONObject() : JSON.parseObject(moduleJson);
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("model", modelId);
        module.set("number", number);
        module.set("name", name);
        module.set("catalog", catalogId);
        module.set("permclass", permClassId);
        module.set("description", description);
        module.set("type", json.getString("type"));
        // The raw JSON string is stored as given; only its type field is read here.
        module.set("properties", moduleJson);
        module.set("charttemplatedata", chartTemplateData);
        // Status 1 marks the saved component as enabled.
        module.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{module});
        // Runs after the save, so the permission class is recorded for the persisted record whose
        // id is returned below.
        PermClassEntityHelper.savePermClass(module, "fidmmodel");
        return new EpmApiOutput(module.getLong("id"));
    }

    /**
     * 报表切片组件（template 为切片 id）的页维与行列维度；dimMembers、properties 为客户端当前的取值（切片定义不随之变化）
     */
    public static EpmApiOutput getReportSectionData(long modelId, long moduleId, Map<String, Long> dimMembers, String properties) {
        // Filtering by both model and id means a component from another model is reported as no
        // longer existing.
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "template",
                new QFilter("model", "=", modelId).and("id", "=", moduleId).toArray());
        if (module == null) {
            return new EpmApiOutput(false, ResManager.loadKDString("组件已不存在。", "EpmModuleServiceHelper_0", "epm-far-business"));
        }
        // The template column holds the slice id passed to the BCM service.
        return new EpmApiOutput(BCMMsServiceHelper.reportDimResultQueryData(module.getLong("template")));
    }
}
