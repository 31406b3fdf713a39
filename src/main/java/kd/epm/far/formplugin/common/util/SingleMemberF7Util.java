/*
 * Provides helpers for member F7 forms. cacheModelPrem checks whether a model is in the user's
 * limited model list for an app and stores the answer in the page cache. getF7SelectId reads the
 * id of the value currently selected in an F7 field.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

/**
 * @description 维表F7-模型权限处理
 */
public class SingleMemberF7Util {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SingleMemberF7Util.class);

    public static Boolean cacheModelPrem(IPageCache iPageCache, Long modelId, ApplicationTypeEnum application) {
        Boolean isModelPerm = Boolean.FALSE;
        // modelId is boxed, so a null id is looked up as-is with contains rather than failing.
        if (MemberPermHelper.getLimitedModelListByUser(application).contains(modelId)) {
            isModelPerm = Boolean.TRUE;
        }
        // The flag is cached under the key "modelPrem" as the string "true" or "false", so readers
        // must parse it back.
        iPageCache.put("modelPrem", String.valueOf(isModelPerm));
        return isModelPerm;
    }

    /**
     * @param formView 插件页面
     * @param f7key    f7字段
     * @return F7已选值的id，未选或id为0时返回空
     */
    public static String getF7SelectId(IFormView formView, String f7key) {
        String f7SelectId = null;
        try {
            // Any exception here, including a ClassCastException when the field does not hold a
            // DynamicObject, is logged, and the method then returns null.
            DynamicObject dynamicObject = (DynamicObject) formView.getModel().getValue(f7key);
            if (dynamicObject == null) {
                return null;
            }
            f7SelectId = dynamicObject.getString("id");
        } catch (Exception e) {
            log.error("error", e);
        }
        // For example, an id of "0" becomes null, while "123" is returned unchanged.
        return (f7SelectId == null || f7SelectId.equals("0")) ? null : f7SelectId;
    }
}
