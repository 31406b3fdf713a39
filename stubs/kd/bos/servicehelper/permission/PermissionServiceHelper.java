// Stand-in of the host platform: permission checks. The current user has all rights unless far.allPerm is false;
// otherwise (and for other users) rights come from the grant rows in the store: a user's function grants
// (perm_userperm) and the permission items (perm_roleperm) of the user's roles (perm_userrole), each on a
// dimension object (dimtype, dim) of an app; a model's admins (bcm_modelperm) have rights on the model.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Settings;

public class PermissionServiceHelper {

    /** 1 when the user has the permission item on the entity for that dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
                                      String permItemId) {
        return allowed(userId) || granted(userId, appId, entityNum, permItemId,
                new QFilter("dimtype", "=", dimType).and("dim", "=", dimObjId)) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return allowed(userId) || userId != null && granted(userId, appId, entityNum, permItemId, null);
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return allowed(userId) || granted(userId, appId, entityNum, null, null);
    }

    /** All dimension objects, or those of the type on which the user has a grant or a role (or is a model's admin). */
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        if (allowed(userId)) {
            return new HasPermDimObjResult(true, null);
        }
        List<Long> dims = new ArrayList<>();
        for (String entity : new String[]{"perm_userperm", "perm_userrole"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "dim",
                    new QFilter[]{new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType)})) {
                dims.add(row.getLong("dim"));
            }
        }
        if ("fidm_model".equals(dimType)) {
            // a model's admins (bcm_modelperm) have rights on it
            QueryServiceHelper.query("bcm_modelperm", "fidmmodel.id", new QFilter[]{new QFilter("modelpermentry.eusers", "=", userId)})
                    .forEach(r -> dims.add(r.getLong("fidmmodel.id")));
        }
        return new HasPermDimObjResult(false, dims);
    }

    static boolean allowed(Long userId) {
        return userId != null && userId == Settings.userId() && Settings.allPerm();
    }

    /** A grant of the item (any item when null) on the entity in the app, to the user or to one of the user's roles. */
    private static boolean granted(long userId, String appId, String entityNum, String permItemId, QFilter dim) {
        QFilter grant = new QFilter("user", "=", userId).and("app", "=", appId);
        if (dim != null) {
            grant.and(dim);
        }
        QFilter item = new QFilter("entity", "=", entityNum);
        if (permItemId != null) {
            item.and("permitem", "=", permItemId);
        }
        if (QueryServiceHelper.exists("perm_userperm", new QFilter[]{grant, item})) {
            return true;
        }
        List<Long> roles = new ArrayList<>();
        QueryServiceHelper.query("perm_userrole", "role.id", new QFilter[]{grant}).forEach(r -> roles.add(r.getLong("role.id")));
        return QueryServiceHelper.exists("perm_roleperm", new QFilter[]{new QFilter("role", "in", roles), item});
    }
}
