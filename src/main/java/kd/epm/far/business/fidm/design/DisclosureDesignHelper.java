/*
 * Builds the data objects that the template designer front end receives, and opens the
 * save-to-library dialog. Errors and info messages are wrapped through DisclosureVueHelper with a
 * props data type. Chapter lists come from a fidm_chapter query filtered by template and then by
 * permission. Template and dataset results share one id/number/name map. Components from
 * fidm_modulerepository become new chapter items with fresh ids. Saving a component packs the
 * designer's JSON into a ModuleSaveInput and shows fidm_modulesave as a modal, whose close
 * callback keyed fidm_modulerepository returns to the given plugin.
 */
package kd.epm.far.business.fidm.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.module.dto.ModuleSaveInput;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * 模板设计器的数据：章节树、模板信息、组件、提示与错误
 */
public class DisclosureDesignHelper {

    /**
     * Only the exception message reaches the front end, under the DATA_ERROR type with an empty
     * key.
     */
    public static JSONObject dataError(Exception ex) {
        return (JSONObject) DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_ERROR, ex.getMessage(), "");
    }

    /**
     * The message is wrapped as an object with one info field and sent under DATA_INIT with an
     * empty key.
     */
    public static JSONObject dataInfo(String message) {
        JSONObject data = new JSONObject();
        data.put("info", message);
        return (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_INIT, data, "");
    }

    /**
     * 模板下的章节（按顺序），去掉无权限的
     */
    public static List<Map<String, String>> getChapterInfoByTemplateAndPerm(Long templateId, Map<Long, String> chapterPermMap) {
        List<Map<String, String>> chapters = new ArrayList<>();
        // A null template yields an empty list instead of a query.
        if (templateId == null) {
            return chapters;
        }
        for (DynamicObject row : QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,enable,commitstatus",
                new QFilter("template", "=", templateId).toArray(), "sequence")) {
            // Chapters absent from the permission map look up null. PermClassBaseHelper.isNoPerm
            // decides whether null means no permission, and a kept null perm is sent as an empty
            // string.
            String perm = chapterPermMap.get(row.getLong("id"));
            if (PermClassBaseHelper.isNoPerm(perm)) {
                continue;
            }
            // LinkedHashMap keeps the key order fixed, and every value, including id and sequence,
            // is sent as a string.
            Map<String, String> chapter = new LinkedHashMap<>();
            chapter.put("id", row.getString("id"));
            chapter.put("number", row.getString("number"));
            chapter.put("name", row.getString("name"));
            chapter.put("sequence", row.getString("sequence"));
            chapter.put("enable", row.getString("enable"));
            chapter.put("commitstatus", row.getString("commitstatus"));
            chapter.put("perm", perm == null ? "" : perm);
            chapters.add(chapter);
        }
        return chapters;
    }

    /**
     * Returns only the template's id, number and name, built with the same map as datasets.
     */
    public static Object getTempalteInfo(Long templateId) {
        return datasetInfo(DisclosureTemplateHelper.getTemplate(templateId));
    }

    /**
     * Wraps the chosen dataset's id, number and name as DATA_DS_F7_RESULT under primaryKey.
     */
    public static Object dsF7Result(Long dmModelId, Long chapterId, DynamicObject dataset, String primaryKey) {
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_F7_RESULT, datasetInfo(dataset), primaryKey);
    }

    public static Object datasetFormulaResult(DynamicObject dataset, String primaryKey) {
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, datasetInfo(dataset), primaryKey);
    }

    /**
     * 数据集（或模板）的 id、编码与名称
     */
    private static Map<String, String> datasetInfo(DynamicObject dataset) {
        // Values are read with getString, so ids arrive as text; a null dataset throws
        // NullPointerException.
        Map<String, String> info = new HashMap<>();
        info.put("id", dataset.getString("id"));
        info.put("number", dataset.getString("number"));
        info.put("name", dataset.getString("name"));
        return info;
    }

    /**
     * 把组件库中的组件加到章节：新块带新 id，属性取组件的
     */
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs, String wordType) {
        // The module id comes from the id field of the event JSON and defaults to 0 when absent.
        Long moduleId = DisclosureJsonHelper.getValue(DisclosureJsonHelper.convert(eventArgs), "id", 0L);
        DynamicObject module = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        if (module == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在或已删除。", "DisclosureDesignHelper_0", "epm-far-business"));
        }
        JSONObject item = new JSONObject();
        // Each added item gets a freshly generated id, so adding the same component twice gives
        // two separate blocks that share one moduleId.
        item.put("itemId", String.valueOf(ID.genLongId()));
        item.put("moduleId", module.getString("id"));
        item.put("type", module.getString("type"));
        item.put("name", module.getString("name"));
        item.put("wordType", wordType);
        String properties = module.getString("properties");
        // Null or empty stored properties become an empty JSON object; otherwise the stored text
        // is parsed, and the result may be an object or an array depending on that text.
        item.put("properties", properties == null || properties.isEmpty() ? new JSONObject() : JSON.parse(properties));
        return item;
    }

    /**
     * 设计器中的组件存入组件库：打开保存页（回调 fidm_modulerepository）
     */
    public static void saveModule(IFormView view, IFormPlugin plugin, Long dmModelId, String eventArgs) {
        JSONObject json = DisclosureJsonHelper.convert(eventArgs);
        // The designer may send the component either nested under module or as the top-level
        // object. A null converted payload ends the method without opening anything.
        JSONObject module = json == null ? null : json.getJSONObject("module");
        if (module == null) {
            module = json;
        }
        if (module == null) {
            return;
        }
        ModuleSaveInput input = new ModuleSaveInput();
        input.setDmModelId(dmModelId);
        input.setNumber(module.getString("number"));
        input.setName(module.getString("name"));
        input.setDescription(module.getString("description"));
        input.setType(module.getString("type"));
        // Scope, status, apply type and origin are all fixed to 1 for components saved from the
        // designer.
        input.setScope("1");
        input.setStatus("1");
        input.setApplytype("1");
        input.setComefrom("1");
        input.setDatasetid(DisclosureJsonHelper.getValue(module, "datasetId", 0L));
        // The whole component JSON, including number and name, is also stored as the properties
        // text.
        input.setProperties(module.toJSONString());
        FormShowParameter param = DisclosureFormHelper.createFormParam(input);
        param.setFormId("fidm_modulesave");
        // The model id is passed twice: as KEY_MODEL_ID with its Long value, and as dmmodelid in
        // text form, for example 123 and "123".
        param.setCustomParam("KEY_MODEL_ID", dmModelId);
        param.setCustomParam("dmmodelid", String.valueOf(dmModelId));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("保存到组件库", "DisclosureDesignHelper_1", "epm-far-business"));
        // The callback id fidm_modulerepository lets the calling plugin recognise this dialog when
        // it closes.
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_modulerepository"));
        view.showForm(param);
    }
}
