/*
 * Model-permission list for fidm_model: after new data is created it shows the fidm_usergroup_user
 * form in flexpanelap, it passes the dimension and role/permission assignment form names to the
 * list for the FIDM and FAR apps, and it decides admin rights per app.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.base.list.ListFormParamBuilder;

public class FidmModelPermListPlugin extends CommonModelPermListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showFromView("flexpanelap", "fidm_usergroup_user");
	}

	@Override
	protected void buildShowParameter(ListFormParamBuilder builder) {
		String appId = getBizAppId();
		// Both apps get the same form names and differ only in the app number; any other app id
		// adds no parameters.
		if(ApplicationTypeEnum.FIDM.getAppnum().equals(appId)) {
			builder.customParam("FormShowParam_dimension", "fidm_model");
			builder.customParam("formShowParam_formName_assignRole", "fidm_user_assignrole");
			builder.customParam("formShowParam_formName_assignPerm", "fidm_user_assignperm");
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.appnum);
		}
		if(ApplicationTypeEnum.FAR.getAppnum().equals(appId)) {
			builder.customParam("FormShowParam_dimension", "fidm_model");
			builder.customParam("formShowParam_formName_assignRole", "fidm_user_assignrole");
			builder.customParam("formShowParam_formName_assignPerm", "fidm_user_assignperm");
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());
		}
	}

	@Override
	protected boolean isAdmin(){
		String appid = this.getView().getFormShowParameter().getAppId();
		if (ApplicationTypeEnum.FIDM.getAppnum().equals(appid)){
			return ModelPermCommon.isFidmAdmin();
		}
		if (ApplicationTypeEnum.FAR.getAppnum().equals(appid)){
			return ModelPermCommon.isFarAdmin();
		}
		// Any app id other than FIDM or FAR is never treated as admin.
		return false;
	}
}
