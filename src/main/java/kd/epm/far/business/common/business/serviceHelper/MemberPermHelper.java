/*
 * Works out which disclosure models (fidm_model) and source models the current user may manage or
 * use. Admin facts come from bcm_modelperm rows, filtered by app and by the user listed in the
 * modelpermentry.eusers entry. Data-permission grants come from PermissionServiceHelper for
 * fidm_model, bcm_model or epm_model. The two-argument getLimitedModelListByUser extends the
 * app-only one, and getModelPermFilter turns source-model rights into a QFilter that isModelAdmin
 * and getUserModelListByUser then run.
 */
package kd.epm.far.business.common.business.serviceHelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.perm.FarFunPermissionHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 体系管理员与用户可用的体系。
 * 体系管理员记录在 bcm_modelperm：fidmmodel 体系，app 应用编码，username 管理员名称，
 * 分录 modelpermentry 的 eusers 为管理员用户。
 */
public class MemberPermHelper {

    private static final String MODEL_PERM = "bcm_modelperm";

    /**
     * 体系超级管理员：对体系有“新增体系”权限的用户，可管理应用下的全部体系
     */
    private static final String SUPER_ADMIN_PERM_ITEM = "47156aff000000ac";

    /**
     * 当前用户在该应用下管理的体系
     */
    public static Set<Long> getDisModelAdmin(String appNumber) {
        // Returns a new mutable HashSet, which the getLimitedModelListByUser overloads then add
        // to.
        QFilter[] filters = {new QFilter("app", "=", appNumber), currentUserFilter()};
        return getModelIds(QueryServiceHelper.query(MODEL_PERM, "fidmmodel.id", filters));
    }

    /**
     * 当前用户在披露管理应用下管理的体系
     */
    public static Set<Long> getFidmModelAdmin() {
        return getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum());
    }

    /**
     * 这些体系在该应用下的管理员记录（fidmmodel.id、username）
     */
    public static DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appNumber) {
        QFilter[] filters = {new QFilter("fidmmodel", "in", modelIds), new QFilter("app", "=", appNumber)};
        // Unlike the other lookups, this one does not filter by the current user, so it lists the
        // admin records of every user for these models.
        return QueryServiceHelper.query(MODEL_PERM, "fidmmodel.id,username", filters);
    }

    public static boolean isDiscModelAdmin(Long modelId, String appNumber) {
        // All three filters must match: the model, the app, and the current user among the entry
        // users.
        QFilter[] filters = {new QFilter("fidmmodel", "=", modelId), new QFilter("app", "=", appNumber),
                currentUserFilter()};
        return QueryServiceHelper.exists(MODEL_PERM, filters);
    }

    /**
     * 当前用户是否管理该合并模型（bcm_model）
     */
    public static boolean isModelAdmin(Long bcmModelId) {
        // Limits bcm_model ids to those the CM rights allow, then checks that the given id is
        // among them.
        QFilter filter = getModelPermFilter("id", "bcm_modelperm_manager", ApplicationTypeEnum.CM);
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{filter, new QFilter("id", "=", bcmModelId)});
    }

    public static boolean isFidmModelAdmin(Long modelId, String appNumber) {
        return isDiscModelAdmin(modelId, appNumber);
    }

    public static boolean isDiscModelSuperAdmin(String appNumber) {
        // Checks the permission item against the fidm_model entity inside the app found by
        // appNumber.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo(appNumber).getId(), "fidm_model", SUPER_ADMIN_PERM_ITEM);
    }

    /**
     * 用户是否为该体系（任一应用下）的管理员
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // There is no app filter, so a record under any app counts; modelId must parse as a long,
        // or Long.valueOf throws NumberFormatException.
        QFilter[] filters = {new QFilter("fidmmodel", "=", Long.valueOf(modelId)),
                new QFilter("modelpermentry.eusers", "=", userId)};
        return QueryServiceHelper.exists(MODEL_PERM, filters);
    }

    /**
     * 当前用户可用的体系：所管理的体系，加上体系数据权限所授的体系
     */
    public static Set<Long> getLimitedModelListByUser() {
        // Admin rows here are not limited by app, unlike the overload that takes an app.
        Set<Long> ids = getModelIds(QueryServiceHelper.query(MODEL_PERM, "fidmmodel.id",
                new QFilter[]{currentUserFilter()}));
        ids.addAll(getPermModels());
        return ids;
    }

    /**
     * 当前用户在该应用下可用的体系
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum app) {
        Set<Long> ids = getDisModelAdmin(app.getAppnum());
        ids.addAll(getPermModels());
        return ids;
    }

    /**
     * 从 parentFormId 打开时的可用体系：加上对父页面有功能授权的体系
     */
    public static Set<Long> getLimitedModelListByUser(String parentFormId, ApplicationTypeEnum app) {
        Set<Long> ids = getLimitedModelListByUser(app);
        // Adds the models the user holds a function grant for on the parent form, on top of admin
        // and data-permission models.
        ids.addAll(FarFunPermissionHelper.getEffectiveByPermModel(parentFormId, app));
        return ids;
    }

    /**
     * 来源系统模型的过滤：当前用户在来源系统的模型管理员实体 permEntity（model、user）中管理的模型；
     * 对来源模型有全部数据权限的用户不受限。
     */
    public static QFilter getModelPermFilter(String field, String permEntity, ApplicationTypeEnum app) {
        // Only BGMD switches the rights check to epm_model; every other app uses bcm_model.
        String modelEntity = app == ApplicationTypeEnum.BGMD ? "epm_model" : "bcm_model";
        long userId = RequestContext.get().getCurrUserId();
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(userId, modelEntity);
        if (result != null && result.hasAllDimObjPerm()) {
            // Full data rights give field > 0, which lets any positive id through.
            return new QFilter(field, ">", 0L);
        }
        // Otherwise the ids are the union of models the user is listed for in permEntity and
        // models granted one by one; a null result leaves only the permEntity rows.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(permEntity, "model.id",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(row.getLong("model.id"));
        }
        if (result != null && result.getHasPermDimObjs() != null) {
            for (Object id : result.getHasPermDimObjs()) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return new QFilter(field, "in", ids);
    }

    private static Set<Long> getPermModels() {
        Set<Long> ids = new HashSet<>();
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(
                RequestContext.get().getCurrUserId(), "fidm_model");
        // There are three outcomes: a null result gives an empty set, full rights list every
        // fidm_model id, and otherwise the granted ids are parsed from their text form.
        if (result == null) {
            return ids;
        }
        if (result.hasAllDimObjPerm()) {
            for (DynamicObject row : QueryServiceHelper.query("fidm_model", "id", new QFilter[0])) {
                ids.add(row.getLong("id"));
            }
            return ids;
        }
        if (result.getHasPermDimObjs() != null) {
            for (Object id : result.getHasPermDimObjs()) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }

    private static QFilter currentUserFilter() {
        return new QFilter("modelpermentry.eusers", "=", RequestContext.get().getCurrUserId());
    }

    private static Set<Long> getModelIds(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("fidmmodel.id"));
        }
        return ids;
    }

    /**
     * 当前用户可用的来源模型 id：合并/报表系统（bcm_model），appNumber 为预算应用时为预算模型（epm_model）
     */
    public static Set<Long> getUserModelListByUser(String appNumber) {
        // Only the budget app number switches the entity and the permission table to the epm ones;
        // any other value, null included, uses bcm_model.
        boolean eb = ApplicationTypeEnum.BGMD.getAppnum().equals(appNumber);
        QFilter filter = getModelPermFilter("id", eb ? "epm_modelperm" : "bcm_modelperm_manager",
                eb ? ApplicationTypeEnum.BGMD : ApplicationTypeEnum.CM);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(eb ? "epm_model" : "bcm_model", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
