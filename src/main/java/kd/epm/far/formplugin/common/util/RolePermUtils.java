/*
 * Always throws a KDBizException whose localized message forbids disabling the query role of the
 * system administrator for the given app.
 */
package kd.epm.far.formplugin.common.util;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

public class RolePermUtils {

    public static void throwAdQryProhibitDisable(ApplicationTypeEnum app) {
        // The app label is the localized report text for RPT and app.getName() for every other
        // app, so a null app throws NullPointerException at getName instead.
        throw new KDBizException(String.format(ResManager.loadKDString("禁止禁用\"体系管理员-查询-%s\"角色",
                        "RolePermUtils_02", ImportMsgUtils.CUR_APP),
                Objects.equals(app, ApplicationTypeEnum.RPT) ?
                        ResManager.loadKDString("财务报表", "RolePermUtils_01", ImportMsgUtils.CUR_APP) :
                        app.getName()));
    }

}
