/*
 * Opens the form that creates a new analysis from a template, once it has checked that the
 * template exists in the given data model and is enabled. It reads the id of the model behind the
 * data model, the template's default chapter and the initial view data. It then opens
 * far_myanalysis as a modal form with these values as custom parameters and a close callback keyed
 * "far_myanalysis" on the calling plugin.
 */
package kd.epm.far.formplugin.faranalysis.myanalysis;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * MyAnalysisHelper 我的分析帮助类
 *
 */
public class MyAnalysisHelper {
	public static void openAdd(AbstractFormPlugin plugin,Long dmModelId,Long templateId) {

		QFBuilder templateBuilder = new QFBuilder();
		templateBuilder.add(new QFilter("model", QCP.equals, dmModelId));
		templateBuilder.add(new QFilter("id", QCP.equals, templateId));
		// Filtering on both model and id means a template that belongs to another model is treated
		// as missing.
		DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,status",
				templateBuilder.toArray());
		if(template == null) {
			plugin.getView()
			.showTipNotification(
					ResManager.loadKDString("\u6a21\u677f\u5df2\u4e0d\u5b58\u5728\u3002", "MyAnalysisHelper_0", "epm-far-formplugin"));
			return;
		}
		// A template whose status reads false stops here with a tip, before any form is opened.
		if(!template.getBoolean("status")) {
			plugin.getView()
			.showTipNotification(
					ResManager.loadKDString("\u8bf7\u5148\u542f\u7528\u5f53\u524d\u5206\u6790\u770b\u677f\u540e\u518d\u53d1\u5e03\u3002", "AnalysisDesignListPlugin_18", "epm-far-formplugin"));
			return;
		}
        ModelInfo dmmodel = new ModelStrategyEx(dmModelId).getModel().getModelInfo();
        // dmModelId is the data model id, and modelId is the id of its underlying model taken from
        // ModelInfo; getDataInit needs both.
        Long modelId = dmmodel.getModelId();;
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, modelId, chapterId, false);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_myanalysis");
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        // The initial data is serialized to a JSON string so it can travel as a single custom
        // parameter.
        formShowParameter.setCustomParam("viewdata", SerializationUtils.toJsonString(dataInit));
        formShowParameter.setCustomParam("templateID", templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "far_myanalysis" lets the calling plugin tell this form's close apart from
        // others in its close callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "far_myanalysis"));
        plugin.getView().showForm(formShowParameter);
    }
}
