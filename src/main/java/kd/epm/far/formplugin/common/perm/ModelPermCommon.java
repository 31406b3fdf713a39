/*
 * Static helpers for model permission checks. They test admin status through MemberPermHelper and
 * build a comma-joined list of the model ids the current user can reach in an app. getModelScop
 * joins role-granted models, models the user administers and models from the user's roles on
 * fidm_model.
 */
package kd.epm.far.formplugin.common.perm;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 模型权限通用工具
 */
public class ModelPermCommon {
	public static final String FORMSHOW_DIMENSIONOBJIDS = "FormShowParam_dimensionObjIds";
	public static final String PERTIP = "formShowParm_show_unableInfo";

	/**
	 * 判断是否系统管理员
	 */
	public static boolean isSysAdmin() {
		// Returns true only when the limited model set is non-null and non-empty.
		Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
		if (models != null && models.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isFidmAdmin() {
		// The user counts as an admin when the returned model admin collection is not empty.
		return !CollectionUtils.isEmpty(MemberPermHelper.getFidmModelAdmin());
	}

	public static boolean isFarAdmin() {
		return !CollectionUtils.isEmpty(MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum()));
	}

	public static String getModelScop(String appId,String entity){
		ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appId);
		//数据权限角色 资源权限角色
		Set<Long> ids = FarFunPermissionHelper.getEffectiveByPermModel(entity,application);
		//模型管理员/分配权限模型 可分配数据权限
		Set<Long> manageModelids = MemberPermHelper.getDisModelAdmin(application.getAppnum());
		String entityName = "fidm_model";
		// The request context's user id is parsed as a long, so an id that is not numeric throws.
		Set<Long> perRoleids=FarFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),entityName,application);
		// The admin and role model ids are added into the set from getEffectiveByPermModel, and
		// because it is a set, duplicates collapse.
		ids.addAll(manageModelids);
		ids.addAll(perRoleids);

		StringBuilder sb = new StringBuilder();
		for(Long id : ids){
			sb.append(id).append(',');
		}
		if(sb.length()>0){
			// Strips the trailing comma, so ids {3, 7} give "3,7"; with no ids the method returns
			// "0".
			return sb.substring(0,sb.lastIndexOf(","));
		}

		return "0";
	}


}
