// Stand-in of the host platform: which dimension objects a user has rights on, per app; answered from the
// permission stand-in each time (it reads the grant rows in the store), so nothing is cached.
package kd.bos.permission.cache;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHasPermDimObjCache {

    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        return PermissionServiceHelper.getUserHasPermDimObjs(userId, dimType);
    }
}
