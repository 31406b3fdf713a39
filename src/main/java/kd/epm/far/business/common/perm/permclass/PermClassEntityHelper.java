/*
 * Links business records to permission classes and works out what a user may do with those records
 * in a model. Saving deletes the record's links and then writes at most one new link; reading
 * finds the link by entity, record id, model column and an optional app. Permission resolution
 * first exempts model administrators, then merges the user's direct and user-group grants from
 * bcm_auth_info per class. Each linked record is then classified by its code, with 1 as the
 * default when the user has no grant for the class.
 */
package kd.epm.far.business.common.perm.permclass;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.LongUtil;

/**
 * 权限类（bcm_permissionclass）与业务数据的关联（bcm_permclass_entity：entityname, entityid, permclass,
 * fidmmodel/model, app），以及用户按数据权限（bcm_auth_info：users, usertype, authclass, data_auth）
 * 对业务数据的权限：1 无权限，2 只读，3 读写。
 */
public class PermClassEntityHelper {

    public static final String PERM_CLASS = "bcm_permissionclass";
    public static final String PERM_CLASS_ENTITY = "bcm_permclass_entity";
    public static final String AUTH_INFO = "bcm_auth_info";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";

    /**
     * 体系的权限类，按 id
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId, String modelField) {
        // modelField names the column that holds the model, for example fidmmodel or model.id, and
        // the load goes through the platform data cache.
        return BusinessDataServiceHelper.loadFromCache(PERM_CLASS, "id,number,name",
                new QFilter[]{new QFilter(modelField, "=", modelId)});
    }

    /**
     * 来源模型的权限类，按 id
     */
    public static Map<Object, DynamicObject> getPermissionClass(Long modelId) {
        return getPermissionClass(modelId, "model.id");
    }

    /**
     * Loads full objects, bypassing the cache, including the app, audit and both model fields.
     */
    public static DynamicObject[] getPermissionClassByLoad(Long modelId, String modelField) {
        return BusinessDataServiceHelper.load(PERM_CLASS, "id,number,name,remark,app,modifier,modifytime,fidmmodel,model",
                new QFilter[]{new QFilter(modelField, "=", modelId)});
    }

    /**
     * 权限类是否已分配给用户或用户组
     */
    public static boolean checkDistribute(List<Long> permClassIds, Long modelId, String modelSign) {
        // True as soon as one assignment in the model names any of the given classes; modelSign is
        // the model column of bcm_auth_info.
        return QueryServiceHelper.exists(AUTH_INFO, new QFilter[]{new QFilter("authclass", "in", permClassIds),
                new QFilter(modelSign, "=", modelId)});
    }

    /**
     * 权限类是否已被业务数据引用
     */
    public static boolean checkIsItReferenced(List<Long> permClassIds, Long modelId, String modelSign) {
        return QueryServiceHelper.exists(PERM_CLASS_ENTITY, new QFilter[]{new QFilter(PERMCLASS, "in", permClassIds),
                new QFilter(modelSign, "=", modelId)});
    }

    /**
     * 权限类 F7 只列此体系（及应用）的权限类
     */
    public static void setPermClassFilter(BasedataEdit edit, Object modelId, String modelSign, String appId) {
        // If the form has no such field, there is nothing to filter.
        if (edit == null) {
            return;
        }
        QFilter filter = new QFilter(modelSign, "=", LongUtil.toLong(modelId));
        if (StringUtils.isNotEmpty(appId)) {
            filter.and(new QFilter("app", "=", appId));
        }
        edit.setQFilter(filter);
    }

    public static void setPermClassFilter(BasedataEdit edit, String modelId) {
        setPermClassFilter(edit, modelId, FIDMMODEL, null);
    }

    /**
     * 编辑界面加载时，把此数据关联的权限类填入 permclass 字段
     */
    public static void loadPermClass(IDataModel model, Object modelId) {
        // An unsaved record has id 0 and no link yet, so nothing is loaded.
        long id = LongUtil.toLong(model.getValue("id"));
        if (id == 0L) {
            return;
        }
        // The lookup uses the fidmmodel column with no app condition, so a link stored under
        // another model column is not found here.
        DynamicObject row = getDiscPermissionClassEntity(model.getDataEntityType().getName(), id,
                LongUtil.toLong(modelId), FIDMMODEL, null);
        if (row != null) {
            model.setValue(PERMCLASS, row.getLong("permclass.id"));
        }
    }

    /**
     * 保存数据与界面所选权限类的关联；未选权限类时去掉关联
     */
    public static void saveDiscPermClass(IDataModel model, String entityName, Long entityId, Long modelId,
                                         OperationStatus status, String modelSign, String appId) {
        // The class is read from the form's permclass field; an empty field leaves the record with
        // no link.
        savePermClass(entityName, entityId, modelId, model.getValue(PERMCLASS), modelSign, appId);
    }

    public static void savePermClass(IDataModel model, String entityName, Long entityId, Long modelId,
                                     OperationStatus status, String modelSign) {
        savePermClass(entityName, entityId, modelId, model.getValue(PERMCLASS), modelSign, null);
    }

    /**
     * 按数据自身保存：实体为数据的实体，体系取自其 model 字段
     */
    public static void saveDiscPermClass(DynamicObject data, String modelSign, String appId) {
        Object model = data.get("model");
        // The model field may hold a loaded object or a raw id; either way it is reduced to a long
        // id.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : LongUtil.toLong(model);
        savePermClass(data.getDataEntityType().getName(), data.getLong("id"), modelId, data.get(PERMCLASS), modelSign, appId);
    }

    public static void savePermClass(DynamicObject data, String modelSign) {
        saveDiscPermClass(data, modelSign, null);
    }

    private static void savePermClass(String entityName, Long entityId, Long modelId, Object permClass,
                                      String modelSign, String appId) {
        // Links are deleted by entity name and record id only, whatever their model or app, so a
        // save replaces any earlier link even if it was stored under another model.
        DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{new QFilter("entityname", "=", entityName),
                new QFilter("entityid", "=", entityId)});
        // Accepts a class object or a raw id; a value that converts to 0 stops here, right after
        // the old link was deleted.
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id") : LongUtil.toLong(permClass);
        if (permClassId == 0L) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
        row.set("entityname", entityName);
        row.set("entityid", entityId);
        row.set(PERMCLASS, permClassId);
        // modelSign decides which column receives the model id, for example fidmmodel.
        row.set(modelSign, modelId);
        // A null app is stored as an empty string; lookups add an app condition only when given a
        // non-empty appId.
        row.set("app", appId == null ? "" : appId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * 数据关联的权限类记录（含 permclass.id），没有时为 null
     */
    public static DynamicObject getDiscPermissionClassEntity(String entityName, Long entityId, Long modelId,
                                                             String modelSign, String appId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entityname", "=", entityName));
        filters.add(new QFilter("entityid", "=", entityId));
        filters.add(new QFilter(modelSign, "=", modelId));
        if (StringUtils.isNotEmpty(appId)) {
            filters.add(new QFilter("app", "=", appId));
        }
        return QueryServiceHelper.queryOne(PERM_CLASS_ENTITY, "id,entityid,permclass.id",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 用户对此实体各条数据的权限：键为权限（1 无权限，2 只读，3 读写），值为数据 id。
     * 未关联权限类的数据不在其中；体系管理员对全部数据有权限，结果为空。
     */
    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityName, Long modelId, Long userId,
                                                                      String appId) {
        ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
        // Administrators get an empty map, so callers that exclude code-1 ids exclude nothing.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return map;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entityname", "=", entityName));
        // Always filtered by fidmmodel, so links saved under another model column are not counted.
        filters.add(new QFilter(FIDMMODEL, "=", modelId));
        if (StringUtils.isNotEmpty(appId)) {
            filters.add(new QFilter("app", "=", appId));
        }
        Map<Long, String> perms = getUserPerms(modelId, userId);
        for (DynamicObject row : QueryServiceHelper.query(PERM_CLASS_ENTITY, "entityid,permclass.id",
                filters.toArray(new QFilter[0]))) {
            // Adds one entry per linked record under its code. Example: user grants {10:"2"} with
            // record 501 in class 10 and record 502 in class 11 give 2->[501] and 1->[502].
            map.put(perms.getOrDefault(row.getLong("permclass.id"), "1"), row.getLong("entityid"));
        }
        return map;
    }

    public static Map<String, List<Long>> getFIDMPermissionMap(String entityName, Long modelId, Long userId) {
        return toMap(getDiscPermissionMap(entityName, modelId, userId, ApplicationTypeEnum.FIDM.getAppnum()));
    }

    public static Map<String, List<Long>> getFARPermissionMap(String entityName, Long modelId, Long userId) {
        return toMap(getDiscPermissionMap(entityName, modelId, userId, ApplicationTypeEnum.FAR.getAppnum()));
    }

    /**
     * 用户对一条数据的权限（1/2/3）；未关联权限类或为体系管理员时为空串
     */
    public static String getSingleDiscPermission(String entityName, Long entityId, Long modelId, Long userId,
                                                 String modelSign, String appId) {
        // Applies the same administrator exemption and default of 1 as getDiscPermissionMap, but
        // to one record and with a caller-chosen model column.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return "";
        }
        DynamicObject row = getDiscPermissionClassEntity(entityName, entityId, modelId, modelSign, appId);
        if (row == null) {
            return "";
        }
        return getUserPerms(modelId, userId).getOrDefault(row.getLong("permclass.id"), "1");
    }

    public static String getSingleFIDMPermission(String entityName, Long entityId, Long modelId, Long userId,
                                                 String modelSign) {
        return getSingleDiscPermission(entityName, entityId, modelId, userId, modelSign, null);
    }

    /**
     * 用户在此体系下对各权限类的权限：直接授予用户的优先，其次取所在用户组中最大的权限
     */
    public static Map<Long, String> getUserPerms(Long modelId, Long userId) {
        Set<Long> groups = new HashSet<>();
        // Group membership is read first so that grants to any of the user's groups can be matched
        // below.
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupuser", "usergroup.id",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            groups.add(row.getLong("usergroup.id"));
        }
        Map<Long, String> userPerms = new HashMap<>();
        Map<Long, String> groupPerms = new HashMap<>();
        // Every grant in the model is read and matched in memory, not filtered by user in the
        // query.
        for (DynamicObject row : QueryServiceHelper.query(AUTH_INFO, "users,usertype,authclass.id,data_auth",
                new QFilter[]{new QFilter(FIDMMODEL, "=", modelId)})) {
            long usersId = row.getLong("users");
            Long permClassId = row.getLong("authclass.id");
            String auth = row.getString("data_auth");
            // A row counts as the user's own only when its usertype is bos_user, so a group whose
            // id equals the user id is not mistaken for the user.
            if ("bos_user".equals(row.getString("usertype")) && usersId == userId) {
                userPerms.put(permClassId, auth);
            } else if ("bos_usergroup".equals(row.getString("usertype")) && groups.contains(usersId)) {
                // Across groups the larger code wins by string comparison, which orders the single
                // digits 1 < 2 < 3; for example, groups granting 2 and 3 give 3.
                groupPerms.merge(permClassId, auth, (a, b) -> a.compareTo(b) >= 0 ? a : b);
            }
        }
        // Direct grants overwrite group results for each class even when lower, so group 3 with
        // user 1 gives 1.
        groupPerms.putAll(userPerms);
        return groupPerms;
    }

    private static Map<String, List<Long>> toMap(ArrayListMultimap<String, Long> perms) {
        Map<String, List<Long>> map = new HashMap<>();
        // All three keys are present even when empty, so callers can read each list without a null
        // check.
        for (String key : new String[]{"1", "2", "3"}) {
            map.put(key, new ArrayList<>(perms.get(key)));
        }
        return map;
    }
}
