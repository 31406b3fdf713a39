/*
 * Finds a multi-select dimension entry by dimension number.
 */
package kd.epm.far.business.common.f7.base;

import java.util.List;

import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;

/**
 * 多选 F7 维度信息的查找
 */
public class MutilF7DimsionUtils {

    /**
     * 维度编码相同（不区分大小写）的第一个；没有时为 null
     */
    public static MutilF7DimsionInfo findMultiDimInfoByDimNumber(List<MutilF7DimsionInfo> infos, String dimNumber) {
        for (MutilF7DimsionInfo info : infos) {
            // Entries without dimension info are skipped, and "entity" matches "Entity"; a null
            // dimNumber never matches, so the result is null.
            if (info.getDimensionInfo() != null && info.getDimensionInfo().getNumber().equalsIgnoreCase(dimNumber)) {
                return info;
            }
        }
        return null;
    }
}
