/*
 * Reads consolidation model data by id: getModel tries the cached bcm_model record and, if there
 * is none, the model reference of the cached fidm_model record, while the number lookup hands off
 * to BCMMemberReader.
 */
package kd.epm.far.business.bcm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合并模型（bcm_model）的读取
 */
public class BCMDataReader {

    /**
     * 合并模型；id 为体系（fidm_model）时取体系的来源合并模型
     */
    public static DynamicObject getModel(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        if (model == null) {
            DynamicObject dmModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
            // Null when neither record exists.
            model = dmModel == null ? null : dmModel.getDynamicObject("model");
        }
        return model;
    }

    public static String findModelNumberById(long modelId) {
        return kd.epm.far.business.bcm.dimension.BCMMemberReader.findModelNumberById(modelId);
    }
}
