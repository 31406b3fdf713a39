/*
 * Serves dataset previews for the client: one call returns the variables and dimension short
 * numbers needed to preview, the other evaluates the dataset and returns its result. Both first
 * resolve which dataset to use, replacing the given id with the single-value dataset referenced by
 * a multi-value formula when one is given.
 */
package kd.epm.far.business.epmclient;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.dataset.FarDataSet;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.epmclient.dto.EpmApiOutput;

/**
 * 客户端预览数据集：dataSetFormulaId 大于 0 时为多值数据集该值所引用的单值数据集
 */
public class EpmDataSetServiceHelper {

    /**
     * 预览时要填的变量（variableList）与取当前成员的维度简称（shortNumberList）
     */
    public static EpmApiOutput getColumnAndFilter(long modelId, long chapterId, long dataSetId, long dataSetFormulaId) {
        return new EpmApiOutput(DatasetServiceHelper.getVarAndDimVars(modelId, dataSetOf(dataSetId, dataSetFormulaId), chapterId, true));
    }

    /**
     * 数据集的结果：单值为金额合计，多行为行；dimMembers 为各维度简称选中的成员（[{shortNumber, member:{number}}]）。
     * 取数按维度成员，varParams（变量取值）不参与
     */
    public static EpmApiOutput getPreviewData(long modelId, long chapterId, long dataSetId, long dataSetFormulaId,
                                              List<Map<String, Object>> dimMembers, Map<String, Object> varParams) {
        JSONObject dataset = new JSONObject();
        // The member list is round-tripped through a JSON string so it becomes a fastjson array of
        // JSON objects; null becomes an empty array.
        dataset.put("dimParams", dimMembers == null ? new JSONArray() : JSONArray.parseArray(JSONArray.toJSONString(dimMembers)));
        JSONObject item = new JSONObject();
        item.put("dataset", dataset);
        JSONObject eventArgs = new JSONObject();
        // Parameters are nested as eventArgs.item.dataset.dimParams before being handed to
        // FarDataSet.
        eventArgs.put("item", item);
        try {
            return new EpmApiOutput(new FarDataSet(dataSetOf(dataSetId, dataSetFormulaId), eventArgs).getResult(null, null));
        } catch (KDBizException e) {
            return new EpmApiOutput(false, e.getMessage());
        }
    }

    private static long dataSetOf(long dataSetId, long dataSetFormulaId) {
        // Zero or negative formula ids mean no multi-value formula, so the given dataset id is
        // used as is.
        if (dataSetFormulaId <= 0) {
            return dataSetId;
        }
        DynamicObject value = QueryServiceHelper.queryOne("fidm_dataset_multivalue", "single.dataset.id as datasetid",
                new QFilter("id", "=", dataSetFormulaId).toArray());
        // If no formula row matches, falls back to the given dataset id rather than failing.
        return value == null ? dataSetId : value.getLong("datasetid");
    }
}
