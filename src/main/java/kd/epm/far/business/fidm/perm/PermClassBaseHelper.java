/*
 * Shared permission helpers over PermClassEntityHelper for the current request user. They compare
 * a permission value against the no-access and read-only indexes of DataTypeEnum, list ids with no
 * access, and look up a single record's permission for the other perm helpers in this package.
 */
package kd.epm.far.business.fidm.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;

/**
 * 权限类的权限值：1 无权限，2 只读，3 读写；空为未控制
 */
public class PermClassBaseHelper {

    public static boolean isNoPerm(String perm) {
        // Calling equals on the constant means a null (uncontrolled) permission simply yields
        // false.
        return DataTypeEnum.NO.getIndex().equals(perm);
    }

    public static boolean isReadPerm(String perm) {
        return DataTypeEnum.READ.getIndex().equals(perm);
    }

    /**
     * 当前用户在此体系下对实体无权限的数据 id
     */
    public static List<Long> getNoPermIds(Long modelId, String appId, String entityName) {
        return new ArrayList<>(PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                RequestContext.get().getCurrUserId(), appId).get(DataTypeEnum.NO.getIndex()));
    }

    static String getPerm(String entityName, Long entityId, Long modelId) {
        return PermClassEntityHelper.getSingleDiscPermission(entityName, entityId, modelId,
                RequestContext.get().getCurrUserId(), "fidmmodel", null);
    }
}
