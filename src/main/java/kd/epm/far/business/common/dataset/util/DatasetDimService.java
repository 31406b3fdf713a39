/*
 * Reads the extends models of a source model and the dimensions and fields listed in their entry
 * rows. Each method either queries bcm_extendsmodel by model or loads one extends model, then maps
 * entry rows into tuples, sets or maps, keeping entry order. When loadSingle finds no extends
 * model, the result is empty rather than an error.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.Tuple;

/**
 * 数据集来源体系的维度信息
 */
public class DatasetDimService {

    /**
     * 来源体系的拓展模型：(编码, 名称, id)
     */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long dataSrcId) {
        // Extends models are matched on their model field equal to dataSrcId and ordered by
        // number; the id goes into the third tuple value as a string.
        List<Tuple<String, String, String>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_extendsmodel", "id,number,name",
                new QFilter("model", "=", dataSrcId).toArray(), "number")) {
            result.add(Tuple.create(row.getString("number"), row.getString("name"), row.getString("id")));
        }
        return result;
    }

    /**
     * 拓展模型的字段：(编码, 名称, 类型)；类型 text 为文本，其他为数值
     */
    public List<Tuple<String, String, String>> getExtendsFieldstTuple(String dataSrcType, Long dataSrcId, Long extendsModelId) {
        List<Tuple<String, String, String>> result = new ArrayList<>();
        // A null id skips the load; a null id and a model that is not found both return an empty
        // list.
        DynamicObject model = extendsModelId == null ? null : BusinessDataServiceHelper.loadSingle(extendsModelId, "bcm_extendsmodel");
        if (model == null) {
            return result;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("fieldentry")) {
            String type = row.getString("fieldtype");
            // A null or empty fieldtype is filled in as "number"; any other value passes through
            // unchanged.
            result.add(Tuple.create(row.getString("fieldnumber"), row.getString("fieldname"), type == null || type.isEmpty() ? "number" : type));
        }
        return result;
    }

    /**
     * 拓展模型的维度简称
     */
    public java.util.Set<String> getExtendsDims(Long extendsModelId) {
        return DatasetCheckUtil.getExtendsDims(extendsModelId);
    }

    /**
     * 拓展模型的维度编码
     */
    public java.util.Set<String> getExtendsDimNumbers(Long extendsModelId) {
        // Unlike getExtendsDims, which returns shortnumbers, this collects each dimension's number
        // and skips rows without a dimension.
        java.util.Set<String> numbers = new java.util.LinkedHashSet<>();
        DynamicObject model = extendsModelId == null ? null : BusinessDataServiceHelper.loadSingle(extendsModelId, "bcm_extendsmodel");
        if (model != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("dimentry")) {
                if (row.getDynamicObject("dimension") != null) {
                    numbers.add(row.getDynamicObject("dimension").getString("number"));
                }
            }
        }
        return numbers;
    }

    /**
     * 拓展模型的度量字段（bcm_extendsmodel 分录 fieldentry：编码 -> 名称）
     */
    public Map<String, String> getExtendsFields(String dataSrcType, Long dataSrcId, Long extendsModelId, String search) {
        Map<String, String> fields = new LinkedHashMap<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendsModelId, "bcm_extendsmodel");
        if (model == null) {
            return fields;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("fieldentry")) {
            String number = row.getString("fieldnumber");
            String name = row.getString("fieldname");
            // Search is a case-sensitive substring match on number or name, and a null or empty
            // search keeps every field. A later row with the same number replaces the name but
            // keeps the first position in the LinkedHashMap.
            if (search == null || search.isEmpty() || number.contains(search) || (name != null && name.contains(search))) {
                fields.put(number, name);
            }
        }
        return fields;
    }
}
