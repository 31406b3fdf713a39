/*
 * Base type for converting a stored module record into analysis component JSON, holding the module
 * record and its type code for subclasses. setDataSet rewrites the component's name, title, type,
 * id and dataset block from a loaded dataset when the JSON already has a "dataset" object.
 */
package kd.epm.far.formplugin.faranalysis.components;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.module.ModuleServiceHelper;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class  AbstractCompoments {

    protected DynamicObject moduleDy;
    protected String moduletype;

    public AbstractCompoments(DynamicObject moduleDy, String moduletype) {
        this.moduleDy = moduleDy;
        this.moduletype = moduletype;
    }

    /**
     * Base implementation ignores all its arguments and returns null.
     */
    public String changeToAnalysisProporties(String fidmProporties,Long dmModelId,Long sourceModelId,Long chapterId){
        return null;//父类默认不转换
    }

    protected void setDataSet(JSONObject farObject,Long dmModelId,Long sourceModelId,Long chapterId,Long dataSetId) {
        //设置数据集信息
        if (farObject.getJSONObject("dataset") != null) {//数据源存在的时候，重设数据集信息
            DynamicObject dataset = BusinessDataServiceHelper.loadSingle(dataSetId, "fidm_dataset");
            // If no "fidm_template" dataset exists for dataSetId, the JSON is left exactly as it
            // was.
            if (dataset == null) {//数据集不存在时不处理
                return;
            }

            // FIDMCOMBOITEM and FARCOMBOITEM are used as parallel lists. The module type's
            // position in the first picks the FAR type at the same position in the second, which
            // ModuleEnum then turns into a module number.
            String changetofartype = (String) ModuleServiceHelper.FARCOMBOITEM.get(ModuleServiceHelper.FIDMCOMBOITEM.indexOf(moduletype));
            String moduleNumber = ModuleEnum.getModuleByType(changetofartype).getNumber();
            // The F7 result is cast to a JSONObject, and all the dataset details below are read
            // from its "data" object; the dataset's "columns" are stored under "detail".
            Object data = AnalysisServiceHelper.dsF7Result(dmModelId, sourceModelId, chapterId, dataset, "");
            String dataSetNumber = ((JSONObject) data).getJSONObject("data").getString("number");
            String dataSetName = ((JSONObject) data).getJSONObject("data").getString("name");
            JSONArray dimparams = ((JSONObject) data).getJSONObject("data").getJSONArray("dimParams");
            JSONArray detail = ((JSONObject) data).getJSONObject("data").getJSONArray("columns");
            JSONArray datasetFilterItems = ((JSONObject) data).getJSONObject("data").getJSONArray("datesetFilterItems");
            String datasetType = ((JSONObject) data).getJSONObject("data").getString("type");
            JSONArray varParams = ((JSONObject) data).getJSONObject("data").getJSONArray("varParams");

            // JSONObject is a Map, and replace only overwrites keys that are already present, so
            // any key the component JSON lacks stays absent after this step.
            farObject.replace("name", moduleDy.getString("name"));
            farObject.replace("title", ResManager.loadKDString("标题", "ModuleRepositoryListPlugin_15", "epm-far-formplugin", new Object[0]));
            farObject.replace("type", moduleNumber);
            farObject.replace("id", moduleDy.getString("id"));
            farObject.getJSONObject("dataset").replace("number", dataSetNumber);
            farObject.getJSONObject("dataset").replace("name", dataSetName);
            farObject.getJSONObject("dataset").replace("dimParams", dimparams);
            farObject.getJSONObject("dataset").replace("datesetFilterItems", datasetFilterItems);
            // The dataset id is stored as a string, not as a number.
            farObject.getJSONObject("dataset").replace("id", String.valueOf(dataSetId));
            farObject.getJSONObject("dataset").replace("detail", detail);
            farObject.getJSONObject("dataset").replace("type", datasetType);
            farObject.getJSONObject("dataset").replace("varParams", varParams);
        }
    }
}
