/*
 * Static lookups and conversions over dimension and member DTOs: find a dimension by id or number
 * in a list already loaded, build a member DTO from a queried row, and flatten members into string
 * maps for the front end.
 */
package kd.epm.far.business.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * 维度列表查找
 */
public class DimensionUtils {

    public static DimensionInfo getDimById(List<DimensionInfo> dims, Long dimId) {
        if (dims == null || dimId == null) {
            return null;
        }
        // Objects.equals compares the boxed ids by value; the first match in list order wins, and
        // no match gives null.
        return dims.stream().filter(d -> Objects.equals(d.getId(), dimId)).findFirst().orElse(null);
    }

    public static DimensionInfo getDimByNumber(List<DimensionInfo> dims, String number) {
        if (dims == null || number == null) {
            return null;
        }
        // Number matching ignores case, so "Entity" and "ENTITY" find the same dimension.
        return dims.stream().filter(d -> number.equalsIgnoreCase(d.getNumber())).findFirst().orElse(null);
    }

    public static DimMemberInfo convertToMemberInfo(DynamicObject member) {
        DimMemberInfo info = new DimMemberInfo();
        info.setId(member.getLong("id"));
        info.setNumber(member.getString("number"));
        info.setName(member.getString("name"));
        return info;
    }

    /**
     * 成员转为前端用的键值（id 为文本）
     */
    public static Map<String, String> dimMemberConvertToMap(DimMemberInfo member) {
        // A LinkedHashMap keeps the keys in the order id, number, name, range when the map is
        // serialized.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", String.valueOf(member.getId()));
        map.put("number", member.getNumber());
        map.put("name", member.getName());
        map.put("range", String.valueOf(member.getRange()));
        return map;
    }

    public static List<Map<String, String>> dimMemberConvertToMap(List<DimMemberInfo> members) {
        List<Map<String, String>> list = new ArrayList<>(members.size());
        members.forEach(m -> list.add(dimMemberConvertToMap(m)));
        return list;
    }
}
