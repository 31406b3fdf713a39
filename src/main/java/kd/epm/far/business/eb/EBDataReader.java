/*
 * Fetches an epm_model object by id through EbServiceHelper's cached single load.
 */
package kd.epm.far.business.eb;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算模型（epm_model）的读取
 */
public class EBDataReader {

    public static DynamicObject getModel(Long modelId) {
        return EbServiceHelper.getModel(modelId);
    }
}
