/*
 * Role management list for the fidm_perm_role page that chooses the admin check and the
 * role-assign form parameters by application. Both isAdmin and buildFormShowParameter branch on
 * whether the app id equals the FIDM or the FAR application number.
 */
package kd.epm.far.formplugin.common.perm;

import kd.bos.form.FormShowParameter;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class FidmRoleManagementListPlugin extends CommonRoleManagementListPlugin {

    @Override
    protected String getPageNumber() {
        return "fidm_perm_role";
    }

    /**
     * 判断是否系统管理员
     */
    @Override
    protected boolean isAdmin(String appId) {
        if(ApplicationTypeEnum.FIDM.getAppnum().equals(appId))
            return ModelPermCommon.isFidmAdmin();
        else
            return ModelPermCommon.isFarAdmin();
    }

    @Override
    protected void buildFormShowParameter(FormShowParameter param) {
        String appId = param.getAppId();
        param.setCustomParam("FormShowParam_dimension", "fidm_model");
        param.setCustomParam("formShowParm_RoleAssignFormName_left", "fidm_roleorguser");
        param.setCustomParam("formShowParm_RoleAssignFormName_right", "fidm_roleuserorg");
        // The three form names above are set for every app, but the app number is set only for
        // FIDM or FAR.
        if(ApplicationTypeEnum.FIDM.getAppnum().equals(appId))
        {
            param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.FIDM.getAppnum());
        }

        if(ApplicationTypeEnum.FAR.getAppnum().equals(appId))
        {
            param.setCustomParam("FormShowParam_appNum", ApplicationTypeEnum.FAR.getAppnum());
        }
    }

}
