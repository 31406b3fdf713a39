/*
 * Answers current-user permission questions for a disclosure model in two ways. Function checks go
 * through the platform permission service against the fidm_model dimension in the FIDM app. Data
 * checks build on PermClassEntityHelper's per-record codes (1 none, 2 read-only, 3 read-write),
 * turning them into query filters or id lists, or testing a single record.
 */
package kd.epm.far.business.common.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.perm.dto.FunctionPermItem;
import kd.epm.far.business.common.perm.dto.PermissionClass;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 当前用户在披露体系下的功能权限与数据权限
 */
public class PermissionHelper {

    /**
     * 当前用户在体系下是否有表单 entityNum 的权限项 permItemId
     */
    public static boolean checkFunctionPermission(long modelId, String entityNum, String permItemId) {
        // The service returns an int; only 1 counts as granted.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "fidm_model", modelId,
                FarFunPermissionHelper.getAppID(ApplicationTypeEnum.FIDM.getAppnum()), entityNum, permItemId) == 1;
    }

    /**
     * 页面操作权限项（bcm_permitem）中当前用户在体系下没有的
     */
    public static List<FunctionPermItem> getFunctionNoPermissions(long modelId) {
        List<FunctionPermItem> items = new ArrayList<>();
        // Each configured operation costs one permission-service call, so the cost grows with the
        // size of bcm_permitem.
        for (DynamicObject row : QueryServiceHelper.query("bcm_permitem", "formid,opkey,entity,permitem", new QFilter[0])) {
            if (!checkFunctionPermission(modelId, row.getString("entity"), row.getString("permitem"))) {
                items.add(new FunctionPermItem(row.getString("formid"), row.getString("opkey"),
                        row.getString("entity"), row.getString("permitem")));
            }
        }
        return items;
    }

    /**
     * 体系的权限类（可按编码、id 过滤），带当前用户对各权限类的权限
     */
    public static List<PermissionClass> getPermissionClasses(long modelId, String number, List<Long> ids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("fidmmodel", "=", modelId));
        if (StringUtils.isNotEmpty(number)) {
            filters.add(new QFilter("number", "=", number));
        }
        if (ids != null && !ids.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        }
        long userId = RequestContext.get().getCurrUserId();
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        Map<Long, String> perms = PermClassEntityHelper.getUserPerms(modelId, userId);
        List<PermissionClass> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PermClassEntityHelper.PERM_CLASS, "id,number,name",
                filters.toArray(new QFilter[0]), "number")) {
            list.add(new PermissionClass(row.getLong("id"), row.getString("number"), row.getString("name"),
                    admin ? "" : perms.getOrDefault(row.getLong("id"), "1")));
        }
        return list;
    }

    /**
     * 排除当前用户无权限的数据
     */
    public static QFilter getReadAndWritePermFilter(Long modelId, String entityName) {
        return getReadAndWritePermFilterWithAppNum(modelId, entityName, null);
    }

    public static QFilter getReadAndWritePermFilterWithAppNum(Long modelId, String entityName, String appNum) {
        // Excludes only ids filed under code 1, so read-only records stay visible. Records without
        // a class never appear in the map and are never excluded, and the same holds for every
        // record when the user is a model administrator.
        return new QFilter("id", "not in", PermClassEntityHelper.getDiscPermissionMap(entityName, modelId,
                RequestContext.get().getCurrUserId(), appNum).get("1"));
    }

    /**
     * 用户只读的数据
     */
    public static List<Long> getOnlyReadIds(String entityName, Long modelId, String userId, String appNum) {
        // userId arrives as a string and is converted with LongUtil; the list is empty for an
        // administrator or when no record is read-only.
        return PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId), appNum).get("2");
    }

    /**
     * 当前用户对此数据是否可写：无权限或只读时不可写
     */
    public static boolean hasWritePerm(long modelId, String entityName, long id) {
        String perm = PermClassEntityHelper.getSingleDiscPermission(entityName, id, modelId,
                RequestContext.get().getCurrUserId(), "fidmmodel", null);
        // An empty result, meaning an administrator or a record without a class, counts as
        // writable, as does 3.
        return !"1".equals(perm) && !"2".equals(perm);
    }
}
