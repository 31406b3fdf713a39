/*
 * Prepares and opens the publish dialog for a template. It first checks that the template exists
 * in the model and is enabled. It then loads the default chapter's initial data and refuses to
 * continue when any item has a non-empty dataset without an id. Finally, it shows
 * far_themeanalysisboard modally with the dmmodelid, viewdata and templateID parameters that the
 * board plugin reads, and registers a close callback on the calling plugin.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class ThemeAnalysisHelper {
    public static void openAdd(AbstractFormPlugin plugin, Long dmModelId, Long templateId) {
        QFBuilder templateBuilder = new QFBuilder();
        templateBuilder.add(new QFilter("model", "=", dmModelId));
        templateBuilder.add(new QFilter("id", "=", templateId));
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status", templateBuilder.toArray());
        // A false status means the template is disabled, so a tip is shown and no dialog opens.
        if (!template.getBoolean("status")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前数据已禁用。", "ThemeAnalysisHelper_1", "epm-far-formplugin"));
            return;
        }
        // 获取modelId
        ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        // getDataInit takes both the dmModelId passed in and the model id resolved from that
        // model's info.
        Long modelId = dmmodel.getModelId();
        // 获取默认章节
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);

        List<JSONObject> itemList = (List<JSONObject>)dataInit.get("itemList");
        for (JSONObject item : itemList) {
            JSONObject dataSet = item.getJSONObject("dataset");
            // Items with no dataset or an empty dataset are allowed. Only a present, non-empty
            // dataset that lacks an id blocks publishing.
            if (Objects.nonNull(dataSet) && !dataSet.isEmpty() && StringUtils.isEmpty(dataSet.getString("id"))) {
                throw new KDBizException(
                        ResManager.loadKDString("当前看板存在没有选择数据集的组件，请先编辑再发布。", "ThemeAnalysisHelper_2", "epm-far-formplugin"));
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_themeanalysisboard");
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        // The whole init map travels as one JSON string, and the board plugin reads
        // queryConfig.dimList from it to draw its dimension controls.
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id matches the form id, so the calling plugin's closedCallBack can
        // recognise the returned board id.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_themeanalysisboard"));
        plugin.getView().showForm(formShowParameter);
    }
}
