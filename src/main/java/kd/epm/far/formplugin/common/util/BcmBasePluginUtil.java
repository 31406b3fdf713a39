/*
 * Checks a user's permission item on an entity through the platform permission service and returns
 * the service's integer result unchanged, choosing the dimension type and object id from a system
 * property and the app id.
 */
package kd.epm.far.formplugin.common.util;

import java.util.Objects;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 基础plugin工具类
 * 
 */
public class BcmBasePluginUtil {

    private final static String FIDM_APP_ID = "2IFNVZ0SS0W4";
    private final static String FAR_APP_ID = "2K++OWYYMS5J";
    /**
     * 检查该用户对于某个维度的权限
     * 
     * @param userId 用户id
     * @param dimObjId 维度对象id
     * @param appId 应用id
     * @param entityNum 实体编码
     * @param permItemId 权限项id
     */
	public static int checkPermission(long userId, long dimObjId, String appId, String entityNum,
			String permItemId) {

        String isGalaxySystem = System.getProperty("isGalaxySystem");
		int is;
        // When the isGalaxySystem property is "true" in any letter case, the check runs against
        // bos_org with object id 0, so dimObjId is ignored.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            is = PermissionServiceHelper.checkPermission(userId,
					"bos_org",
					0L, appId, entityNum, permItemId);
        } else {
			String permIsoDimType = "bcm_model";
			// 这两个应用按 fidm_model 校验权限，其余按 bcm_model
			if (Objects.equals(FIDM_APP_ID, appId) || Objects.equals(FAR_APP_ID, appId)) {
				permIsoDimType = "fidm_model";
			}
			is = PermissionServiceHelper.checkPermission(userId, permIsoDimType, dimObjId, appId,
					entityNum, permItemId);
        }
		return is;
    }

}
