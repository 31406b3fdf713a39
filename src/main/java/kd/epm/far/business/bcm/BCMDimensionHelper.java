package kd.epm.far.business.bcm;

import kd.epm.far.business.bcm.dimension.BCMMemberReader;

/**
 * 合并系统的模型与维度
 */
public class BCMDimensionHelper {

    /**
     * 模型编码（合并模型，没有时为同 id 的体系）
     */
    public static String findModelNumberById(Long modelId) {
        return BCMMemberReader.findModelNumberById(modelId);
    }
}
