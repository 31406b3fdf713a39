// Stand-in of the host platform: permission checks, answered from the far.allPerm setting
// (the current user has all rights unless it is false; other users have none).
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.standin.Settings;

public class PermissionServiceHelper {

    /** 1 when the user has the permission item on the entity for that dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
                                      String permItemId) {
        return allowed(userId) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return allowed(userId);
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return allowed(userId);
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return new HasPermDimObjResult(allowed(userId), null);
    }

    static boolean allowed(Long userId) {
        return userId != null && userId == Settings.userId() && Settings.allPerm();
    }
}
