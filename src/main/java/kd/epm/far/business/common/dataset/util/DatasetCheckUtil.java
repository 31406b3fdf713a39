package kd.epm.far.business.common.dataset.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集的校验与拓展模型（bcm_extendsmodel，维度在分录 dimentry 中）的维度
 */
public class DatasetCheckUtil {

    /**
     * 拓展模型引用的全部维度简称；模型不存在时为空
     */
    public static Set<String> getExtendsDims(Long extendsModelId) {
        return extendsDims(extendsModelId, false);
    }

    /**
     * 拓展模型引用的维度中除系统维度（组织、年、期间等预置维度）外的维度简称
     */
    public static Set<String> getOtherExtendsDims(Long extendsModelId) {
        return extendsDims(extendsModelId, true);
    }

    private static Set<String> extendsDims(Long extendsModelId, boolean skipSystem) {
        Set<String> dims = new LinkedHashSet<>();
        if (extendsModelId == null || extendsModelId == 0L) {
            return dims;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendsModelId, "bcm_extendsmodel");
        if (model == null) {
            return dims;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimentry")) {
            DynamicObject dim = row.getDynamicObject("dimension");
            if (dim == null || (skipSystem && dim.getBoolean("issysdimension"))) {
                continue;
            }
            dims.add(dim.getString("shortnumber"));
        }
        return dims;
    }
}
