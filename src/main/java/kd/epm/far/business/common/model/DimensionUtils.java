package kd.epm.far.business.common.model;

import java.util.List;
import java.util.Objects;

import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 维度列表查找
 */
public class DimensionUtils {

    public static DimensionInfo getDimById(List<DimensionInfo> dims, Long dimId) {
        if (dims == null || dimId == null) {
            return null;
        }
        return dims.stream().filter(d -> Objects.equals(d.getId(), dimId)).findFirst().orElse(null);
    }

    public static DimensionInfo getDimByNumber(List<DimensionInfo> dims, String number) {
        if (dims == null || number == null) {
            return null;
        }
        return dims.stream().filter(d -> number.equalsIgnoreCase(d.getNumber())).findFirst().orElse(null);
    }
}
