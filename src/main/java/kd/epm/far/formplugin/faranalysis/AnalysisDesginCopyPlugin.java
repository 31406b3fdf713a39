/*
 * Runs the confirm step of a dialog that copies a fidm_template record. When btnok is clicked it
 * reads the new number and name from the model and checks that both are filled in. It also checks
 * that the number matches the allowed pattern and is not already used within the same model. It
 * then loads the source template named in the custom parameters and copies it. The caller's
 * classname parameter picks between two copy helpers, and after either copy the dialog hands TRUE
 * back to the parent view and closes.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

public class AnalysisDesginCopyPlugin extends AbstractFormPlugin {

	/**
	 * Compared with the classname custom parameter; only an exact match routes the copy to
	 * AnalysisCommonOperateHelper, any other value or null goes to DisclosureTemplateCopyHelper.
	 */
	private static final String CLASSNAME_ANALYSISDESIGN = "kd.epm.far.formplugin.faranalysis.AnalysisDesignListPlugin";

	@Override
	public void registerListener(EventObject e) {
		// Without this registration click never receives events for btnok.
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			String newNumber = this.getModel().getValue("number").toString();
			String newName = this.getModel().getValue("name").toString();

			// Both fields must be non-empty; one blank field is enough to stop here with a tip.
			if (!StringUtils.isNotEmpty(newNumber) || !StringUtils.isNotEmpty(newName)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEdit4Copy_2",
						"epm-far-formplugin", new Object[0]));
				return;
			}
			// The pattern allows only ASCII letters, digits, dots and hyphens, and the extra
			// checks below catch what it lets through: "a.b-1" passes, while "a..b", ".ab" and
			// "-ab" are rejected.
			String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(newNumber);
			//编码校验,只可以包含字母、数字、小数点和横线
			if (!matcher.matches()
					|| newNumber.contains("..")
					|| newNumber.startsWith(".")
					|| newNumber.startsWith("-")) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
						"DiscTemplateEdit4Copy_0", "epm-far-formplugin", new Object[0]), 5000);
				return;
			}

			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

			Long modelId = (Long) customParams.get("modelId");
			Object templateId = customParams.get("templateId");
			Object sourceClassName =  customParams.get("classname");
			// Uniqueness is scoped to the model, so the same number may already exist under
			// another model id.
			QFilter qf = new QFilter("model", QCP.equals, modelId);
			qf.and("number", QCP.equals, newNumber);
			if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已存在相同编码的数据，请修改。", "DiscTemplateEdit4Copy_1",
								"epm-far-formplugin", new Object[0]));
				return;
			}

			DynamicObject templateDy = (DynamicObject) BusinessDataServiceHelper.loadSingle(templateId,
					"fidm_template");
			if (CLASSNAME_ANALYSISDESIGN.equals(sourceClassName)){
				// Without a parent view the app id defaults to far.
				String appId =  this.getView().getParentView()!=null?this.getView().getParentView().getFormShowParameter().getAppId():"far";
				AnalysisCommonOperateHelper.copyTempalte(templateDy, newNumber, newName, appId);
				this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
						"AnalysisDesignListPlugin_8", "epm-far-formplugin", new Object[0]));
			}else{
				// This branch copies without showing a success notification.
				DisclosureTemplateCopyHelper.copyTempalte(templateDy, newNumber, newName);
			}
			// Every earlier return leaves the dialog open with a tip, so the parent only receives
			// TRUE after a copy has run.
			this.getView().returnDataToParent(Boolean.TRUE);
			this.getView().close();
		}
	}

}
