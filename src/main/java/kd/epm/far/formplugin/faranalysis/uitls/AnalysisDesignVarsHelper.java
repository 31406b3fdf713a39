/*
 * Turns the flat variable maps of an analysis design into request parameters by adding structured
 * data for enum and custom-dimension variables. buildCommonVarParams copies each string map into
 * an Object map, then runs buildVarEumParams and buildDimParams on the same list. Both methods add
 * keys to those maps in place and return the list they were given, so their order does not change
 * the result. Enum rows (valuetype "5") get an "enums" list read from the cached variable's entry
 * rows. Dimension rows (valuetype "4" with a non-empty disc_dim) get a "vardim" JSON object that
 * holds the dimension and its default member.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;

public class AnalysisDesignVarsHelper {

    public static List<Map<String, Object>> buildCommonVarParams(List<Map<String, String>> sourceData, Long modelId) {
        // 转换 List<Map<String, String>> 为 List<Map<String, Object>>
        List<Map<String, Object>> convertSourceData = new ArrayList<>(sourceData.size());
        for (Map<String, String> sourceDatum : sourceData) {
            Map<String, Object> con = new HashMap<String, Object>(sourceDatum.size());
            for (Map.Entry<String, String> entry : sourceDatum.entrySet()) {
                con.put(entry.getKey(), entry.getValue());
            }
            convertSourceData.add(con);
        }
        // 构造枚举参数
        buildVarEumParams(convertSourceData);
        // 构造自定义维度参数
        buildDimParams(convertSourceData, modelId);

        return convertSourceData;
    }

    /**
     * 构造枚举变量参数
     */
    public static List<Map<String, Object>> buildVarEumParams(List<Map<String, Object>> convertSourceData) {
        // 收集枚举变量id
        Set<Long> enumIds = convertSourceData.stream()
                .filter(v -> "5".equals(v.get("valuetype")))
                .map(v -> Long.parseLong(v.get("id").toString()))
                .collect(Collectors.toSet());
        // 根据枚举变量id批量查询获取单据体
        Collection<DynamicObject> enumDy = BusinessDataServiceHelper.loadFromCache(enumIds.toArray(), "fidm_disc_variable").values();
        // Maps a variable id string to the list of its enum entries. Enum row ids must parse as
        // longs, and the set collapses duplicates so each variable is loaded once. A row whose id
        // is not returned by loadFromCache gets "enums" set to null.
        HashMap<String, Object> m = Maps.newHashMapWithExpectedSize(enumDy.size());
        enumDy.stream().forEach(v -> {
            DynamicObjectCollection entryentity = v.getDynamicObjectCollection("entryentity");
            List<HashMap> list = new ArrayList<>(entryentity.size());
            for (DynamicObject dy : entryentity) {
                // Each entry row becomes four strings (id, number, name, isdefault), kept in the
                // entry collection's order.
                HashMap<String, String> params = Maps.newHashMapWithExpectedSize(4);
                params.put("id", dy.getString("id"));
                params.put("number", dy.getString("enum_number"));
                params.put("name", dy.getString("enum_name"));
                params.put("isdefault", dy.getString("isdefault"));
                list.add(params);
            }
            // The key is the loaded id as a string, which matches the string id that each row
            // carries from its source map, so the lookup below finds it.
            String id = v.getString("id");
            m.put(id, list);
        });
        convertSourceData.stream()
                .filter(v -> "5".equals(v.get("valuetype")))
                .forEach(v -> v.put("enums", m.get(v.get("id"))));
        return convertSourceData;
    }


    /**
     * 构造自定义维度参数
     */
    public static List<Map<String, Object>> buildDimParams(List<Map<String, Object>> convertSourceData, Long modelId) {
        // 设置自定义维度参数
        Set<Long> dimIds = convertSourceData.stream()
                .filter(v -> "4".equals(v.get("valuetype")))
                .filter(v -> StringUtils.isNotEmpty(v.get("disc_dim").toString()))
                .map(v -> Long.parseLong(v.get("disc_dim").toString()))
                .collect(Collectors.toSet());
        // 判断自定义维度集合是否存在
        if (dimIds.size() > 0) {
            // Includes type "4" rows with an empty disc_dim. They still feed dimMaps and m, but
            // the second loop skips them.
            List<Map<String, Object>> mapList = convertSourceData.stream()
                    .filter(v -> "4".equals(v.get("valuetype")))
                    .collect(Collectors.toList());
            // Maps the row's "dimid" (or "" when absent) to the JSON text of its id, number, name,
            // entityName and shortNumber. A later row with the same dimid replaces the earlier
            // entry.
            HashMap<String, String> dimMaps = Maps.newHashMapWithExpectedSize(dimIds.size());
            // Keyed by default member id, so rows that share a default member also share one
            // entry, which each row copies before use.
            Map<String, Object> m = new HashMap<>(12);
            for (Map<String, Object> map : mapList) {
                if (StringUtils.equals("4", map.get("valuetype").toString())) {
                    // 设置自定义维度集合属性
                    HashMap<String, String> params = Maps.newHashMapWithExpectedSize(4);
                    params.put("id", map.get("dimid") == null ? "" : map.get("dimid").toString());
                    params.put("number", map.get("dimnumber") == null ? "" : map.get("dimnumber").toString());
                    params.put("name", map.get("dimname") == null ? "" : map.get("dimname").toString());
                    params.put("entityName", map.get("dimentity") == null ? "" : map.get("dimentity").toString());
                    params.put("shortNumber", map.get("dimShortNumber") == null ? "" : map.get("dimShortNumber").toString());
                    // The value is stored as JSON text so that each row parses its own JSONObject
                    // and can add "member" without touching another row's object.
                    dimMaps.put(params.get("id"), JSONObject.toJSONString(params));

                    // 设置自定义维度成员属性
                    HashMap<String, String> memberMap = Maps.newHashMapWithExpectedSize(4);
                    memberMap.put("id", map.get("defaultvalue") == null ? "" : map.get("defaultvalue").toString());
                    memberMap.put("number", map.get("membernum") == null ? "" : map.get("membernum").toString());
                    memberMap.put("name", map.get("membername") == null ? "" : map.get("membername").toString());
                    m.put(memberMap.get("id"), memberMap);
                }
            }
            for (Map<String, Object> datum : convertSourceData) {
                // 是否是自定义维度且对应的自定义维度不为空
                if (StringUtils.equals("4", datum.get("valuetype").toString()) && StringUtils.isNotEmpty(datum.get("disc_dim").toString())) {
                    String defaultvalue = datum.get("defaultvalue") == null ? "" : datum.get("defaultvalue").toString();
                    // This key is always present, because the first loop put every type "4" row
                    // into m under the same defaultvalue-or-"" key that is derived here.
                    HashMap<String, String> memberMap = new HashMap<>((HashMap<String, String>) m.get(defaultvalue));
                    // "dimid" is on a row only when its default member was found. When no row of
                    // this dimension has one, the dimension is read by its id.
                    String discDim = dimMaps.get(datum.get("disc_dim"));
                    if (discDim == null) {
                        // Takes the first element that getVarDimList returns for this single
                        // dimension id. That map must hold "shortNumber", which is read below.
                        discDim = JSONObject.toJSONString(AnalysisSingleF7ServiceHelper.getVarDimList(modelId,
                                Collections.singletonList(Long.parseLong(datum.get("disc_dim").toString()))).get(0));
                    }
                    JSONObject jB = (JSONObject) JSONObject.parseObject(discDim);
                    // With a row whose dimShortNumber is "AC", the member gets dimNumber "AC". On
                    // the dimMaps path the value is "" when the row had no short number.
                    memberMap.put("dimNumber", jB.get("shortNumber").toString());
                    jB.put("member", memberMap);
                    // The result has the form vardim = {id, number, name, entityName, shortNumber,
                    // member: {id, number, name, dimNumber}}.
                    datum.put("vardim", jB);
                }
            }
        }
        return convertSourceData;
    }


}
