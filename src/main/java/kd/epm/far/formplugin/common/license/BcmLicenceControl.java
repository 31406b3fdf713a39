/*
 * License checks delegated to the platform license service. checkByVersion tests whether the
 * form's application modules are licensed; check first tests whether the current user is in the
 * fixed license group and only then the modules. Both resolve the application id through
 * getBizAppId.
 */
package kd.epm.far.formplugin.common.license;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 许可校验：由平台的许可服务判断，本类不作任何放行。
 */
public class BcmLicenceControl {

    /**
     * 披露与分析产品的许可用户组
     */
    private static final Long LICENSE_GROUP_ID = 401L;

    /**
     * 打开表单前按产品版本校验：表单所属应用的模块须在已购版本的许可中。
     *
     * @return 未通过时的提示，通过时为 null
     */
    public static String checkByVersion(FormShowParameter fs) {
        LicenseCheckResult result = LicenseServiceHelper.checkLicenseModules(getBizAppId(fs.getAppId(), fs.getFormId()));
        // A null result or a null hasLicense counts as not licensed.
        if (result != null && Boolean.TRUE.equals(result.getHasLicense())) {
            return null;
        }
        String msg = result == null ? null : result.getMsg();
        // The service's own message wins; the generic text is used only when it is empty.
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("当前产品版本未包含该功能，请联系管理员。", "BcmLicenceControl_0", "epm-far-formplugin");
        }
        return msg;
    }

    /**
     * 当前用户是否在该应用的许可用户组中
     */
    public static LicenseCheckResult check(String appId, String formId) {
        LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), LICENSE_GROUP_ID);
        if (result != null && Boolean.TRUE.equals(result.getHasLicense())) {
            // When the user is not in the group, the group result is returned as is, even null, so
            // callers must test it.
            result = LicenseServiceHelper.checkLicenseModules(getBizAppId(appId, formId));
        }
        return result;
    }

    /**
     * 应用 id：有应用编码时按编码取，否则取表单所属的应用
     */
    private static String getBizAppId(String appId, String formId) {
        if (StringUtils.isNotEmpty(appId)) {
            // An app code takes precedence over the form's owning application.
            return AppMetadataCache.getAppInfo(appId).getId();
        }
        return BizAppServiceHelp.getAppIdByFormNum(formId);
    }
}
