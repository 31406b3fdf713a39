// Stand-in of the host platform: cached answers of which dimension objects a user has rights on, per app.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHasPermDimObjCache {

    static final Map<String, HasPermDimObjResult> CACHE = new ConcurrentHashMap<>();

    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        return CACHE.computeIfAbsent(userId + "|" + appId + "|" + dimType,
                k -> PermissionServiceHelper.getUserHasPermDimObjs(userId, dimType));
    }
}
