package kd.epm.far.business.bcm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合并模型（bcm_model）的读取
 */
public class BCMDataReader {

    public static DynamicObject getModel(Long modelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
    }

    public static String findModelNumberById(long modelId) {
        return kd.epm.far.business.bcm.dimension.BCMMemberReader.findModelNumberById(modelId);
    }
}
