/*
 * Role list plugin that opens the fidm_perm_role view by default. It passes the model dimension,
 * the assign form names and the app number to the forms it opens.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.EventObject;

import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.base.list.ListFormParamBuilder;

/**
 * 角色列表
 */
public class FidmRolePermListPlugin extends CommonRolePermListPlugin {

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// The parent setup runs before the default view is shown in flexpanelap.
		super.afterCreateNewData(e);
		// 默认展开缺省视图
		this.showFromView("flexpanelap", "fidm_perm_role");
	}

	@Override
	protected void buildShowParameter(ListFormParamBuilder builder) {
		builder.customParam("FormShowParam_dimension", "fidm_model");
		builder.customParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
		builder.customParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");
		// The app id comes from this list view's own show parameter, and an app that is neither
		// FIDM nor FAR gets no app number.
		String appId = this.getView().getFormShowParameter().getAppId();
		if(ApplicationTypeEnum.FIDM.getAppnum().equals(appId))
		{
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
		}else if (ApplicationTypeEnum.FAR.getAppnum().equals(appId)){
			builder.customParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());
		}
	}
	
	/**
	 * 是否系统管理员
	 */
	@Override
	protected boolean isAdmin() {
		if(isFIDM())
			return ModelPermCommon.isFidmAdmin();
		else if (isFAR())
			return ModelPermCommon.isFarAdmin();
		// An app that is neither FIDM nor FAR gets no admin rights.
		return false;
	}
}
