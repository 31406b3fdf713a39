/*
 * Keeps the module library in step with the report sections of the budget model that a disclosure
 * model points to. sync loads the existing report-section modules keyed by number and walks the
 * budget model's current sections, reusing or creating a module for each. It saves them in one
 * batch, then deletes every module whose number no longer appears among the sections.
 */
package kd.epm.far.business.fidm.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.ModuleServiceHelper;

/**
 * 预算体系的报表切片：预算模型的报表切片（eb_reportsection：model, number, name）在组件库中的组件
 */
public class EBReportSectionHelper {

    private static final String MODULE_ENTITY = "fidm_modulerepository";

    /**
     * 按预算模型当前的报表切片同步：新的加到组件库根目录，改名的更新，不再有的删除
     */
    public static void sync(Long dmModelId) {
        DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "model.id", new QFilter("id", "=", dmModelId).toArray());
        // Unknown disclosure model: nothing is read or changed.
        if (dmModel == null) {
            return;
        }
        QFilter moduleFilter = new QFilter("model", "=", dmModelId).and("type", "=", ModuleEnum.EB_REPORT_SECTION.getType());
        Map<String, DynamicObject> modules = new HashMap<>(16);
        for (DynamicObject module : BusinessDataServiceHelper.load(MODULE_ENTITY, "id,number,name", moduleFilter.toArray())) {
            // Keyed by number; if two modules share a number, only the last one loaded is kept.
            modules.put(module.getString("number"), module);
        }
        // This catalog id is used only for newly created modules; existing ones keep their
        // catalog.
        long catalogId = ModuleServiceHelper.addCatalogRoot(dmModelId, "1").getLong("id");
        List<DynamicObject> saves = new ArrayList<>(16);
        for (DynamicObject section : QueryServiceHelper.query("eb_reportsection", "number,name",
                new QFilter("model", "=", dmModel.getLong("model.id")).toArray())) {
            // Removing the match marks it as still present, so whatever remains in the map after
            // the loop is exactly the set of modules to delete.
            DynamicObject module = modules.remove(section.getString("number"));
            if (module == null) {
                module = BusinessDataServiceHelper.newDynamicObject(MODULE_ENTITY);
                module.set("model", dmModelId);
                module.set("number", section.getString("number"));
                module.set("type", ModuleEnum.EB_REPORT_SECTION.getType());
                module.set("catalog", catalogId);
                module.set("scope", "1");
                module.set("status", "1");
                module.set("comefrom", "1");
            }
            // The name is set on new and existing modules alike, so a renamed section updates its
            // module.
            module.set("name", section.getString("name"));
            saves.add(module);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        if (!modules.isEmpty()) {
            List<Object> ids = new ArrayList<>(modules.size());
            modules.values().forEach(m -> ids.add(m.getPkValue()));
            DeleteServiceHelper.delete(MODULE_ENTITY, new QFilter("id", "in", ids).toArray());
        }
    }
}
