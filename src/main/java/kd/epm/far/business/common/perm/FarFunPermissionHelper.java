/*
 * Reads and deletes per-model function grants and role assignments in the platform permission
 * tables. The deletes and user queries limit rows to the model dimension types, so grants on other
 * dimensions stay untouched. Queries turn an app number into an app id through the app metadata
 * cache and collect the model ids from the dim column that a user reaches directly or through
 * roles. The two private filter builders at the bottom keep the model and dimension-type rule in
 * one place.
 */
package kd.epm.far.business.common.perm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 按体系授予的功能权限与角色。
 * perm_userperm（user, dimtype, dim, app, entity, permitem）：用户在某体系（dim）下的功能授权；
 * perm_userrole（user, role, dimtype, dim, app）：用户在某体系下的角色；
 * perm_roleperm（role, entity, permitem）：角色含有的功能权限项。
 */
public class FarFunPermissionHelper {

    /**
     * 各应用预置的“体系管理员-查询”角色（fidm_perm_role）的 id，此角色不允许禁用
     */
    public static final Map<ApplicationTypeEnum, Long> APP2ADMINROLEID = Map.of(
            ApplicationTypeEnum.FIDM, 1100000000000000001L,
            ApplicationTypeEnum.FAR, 1200000000000000001L);

    /**
     * 体系维度类型：披露体系与来源模型
     */
    private static final List<String> MODEL_DIM_TYPES = Arrays.asList("DIM_DM_MODEL", "fidm_model", "bcm_model");

    /**
     * 应用编码 -> 应用 id
     */
    public static String getAppID(String appNumber) {
        // The returned id, not the number, is what every app condition in this class compares
        // against.
        return AppMetadataCache.getAppInfo(appNumber).getId();
    }

    /**
     * 删除该应用下此体系的用户功能授权
     */
    public static void dmDeletePermByModelId(Long modelId, String appNumber) {
        DeleteServiceHelper.delete("perm_userperm", new QFilter[]{modelFilter(modelId),
                new QFilter("app", "=", getAppID(appNumber))});
    }

    /**
     * 删除此体系的全部用户功能授权
     */
    public static void delDmPermUserByModelId(Long modelId) {
        DeleteServiceHelper.delete("perm_userperm", new QFilter[]{modelFilter(modelId)});
    }

    /**
     * 删除该应用下此体系的用户角色
     */
    public static void delDmPermUserRoleByModelId(Long modelId, String appId) {
        // Here appId is already an app id, so unlike dmDeletePermByModelId no number-to-id lookup
        // is made.
        DeleteServiceHelper.delete("perm_userrole", new QFilter[]{modelFilter(modelId), new QFilter("app", "=", appId)});
    }

    /**
     * 用户在该应用下有角色的体系
     */
    public static Set<Long> getRoleModel(long userId, String entity, ApplicationTypeEnum app) {
        Set<Long> ids = new HashSet<>();
        // A model reached through several roles appears once because results go into a set.
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "dim", roleFilters(userId, app))) {
            ids.add(row.getLong("dim"));
        }
        return ids;
    }

    /**
     * 用户在该应用下有角色、且角色含表单 formId 的权限项 permItem 的体系
     */
    public static Set<Long> getRoleModel(long userId, String entity, ApplicationTypeEnum app, String formId, String permItem) {
        Set<Long> roles = new HashSet<>();
        // Works in two steps: first it collects the roles whose permission set includes the form
        // and item, then it keeps only the user's assignments in those roles. Example: roles 7 and
        // 9 grant the item, and the user has role 9 on model 100 and role 4 on model 200, so the
        // result is {100}.
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "role.id",
                new QFilter[]{new QFilter("entity", "=", formId), new QFilter("permitem", "=", permItem)})) {
            roles.add(row.getLong("role.id"));
        }
        Set<Long> ids = new HashSet<>();
        // When no role grants the item, the user-role query is skipped.
        if (roles.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "dim,role.id", roleFilters(userId, app))) {
            if (roles.contains(row.getLong("role.id"))) {
                ids.add(row.getLong("dim"));
            }
        }
        return ids;
    }

    /**
     * 当前用户在该应用下对表单 entity 有功能授权的体系
     */
    public static Set<Long> getEffectiveByPermModel(String entity, ApplicationTypeEnum app) {
        // Reads direct user grants rather than roles, taking the user from the request context;
        // permitem is not filtered, so any grant on the form counts.
        QFilter[] filters = {new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                new QFilter("entity", "=", entity), new QFilter("app", "=", getAppID(app.getAppnum())),
                new QFilter("dimtype", "in", MODEL_DIM_TYPES)};
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "dim", filters)) {
            ids.add(row.getLong("dim"));
        }
        return ids;
    }

    /**
     * 报表应用的模型：报表类型的、当前用户为管理员的模型
     */
    public static QFilter getRptAdminModelQFilter() {
        // Both conditions must hold: the report type index, and membership in the model ids that
        // MemberPermHelper returns for the report app.
        return new QFilter("ReportType", "=", ApplicationTypeEnum.RPT.getOIndex())
                .and(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.RPT.getAppnum())));
    }

    private static QFilter modelFilter(Long modelId) {
        return new QFilter("dim", "=", modelId).and(new QFilter("dimtype", "in", MODEL_DIM_TYPES));
    }

    private static QFilter[] roleFilters(long userId, ApplicationTypeEnum app) {
        return new QFilter[]{new QFilter("user", "=", userId), new QFilter("app", "=", getAppID(app.getAppnum())),
                new QFilter("dimtype", "in", MODEL_DIM_TYPES)};
    }
}
