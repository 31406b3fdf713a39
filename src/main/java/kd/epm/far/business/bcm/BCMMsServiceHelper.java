package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 合并系统的服务：报表模板（bcm_templateentity：model、number、name、status，1 为启用）
 */
public class BCMMsServiceHelper {

    /**
     * 合并模型中启用的报表模板：id -> “编码 名称”，按编码排序
     */
    public static Map<Long, String> getTemplate(Long modelId) {
        Map<Long, String> templates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            templates.put(row.getLong("id"), row.getString("number") + " " + row.getString("name"));
        }
        return templates;
    }

    /**
     * 合并模型（编码）某维度（编码）下成员按范围展开的成员编码：成员本身、子成员、成员及子成员、
     * 所有下级、成员及所有下级、明细成员（没有下级的）；成员不存在时为空
     */
    public static Set<String> batchGetMemberNumbers(String modelNumber, String dimNumber, String memberNumber, RangeEnum range) {
        Set<String> numbers = new LinkedHashSet<>();
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{
                new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", dimNumber)});
        if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
            return numbers;
        }
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        DynamicObject self = null;
        for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "id,number,parent.id",
                new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))}, "number")) {
            children.computeIfAbsent(member.getLong("parent.id"), k -> new ArrayList<>()).add(member);
            if (memberNumber.equals(member.getString("number"))) {
                self = member;
            }
        }
        if (self == null) {
            return numbers;
        }
        RangeEnum r = range == null ? RangeEnum.VALUE_10 : range;
        if (r == RangeEnum.VALUE_10 || r == RangeEnum.VALUE_30 || r == RangeEnum.VALUE_50) {
            numbers.add(memberNumber);
        }
        if (r == RangeEnum.VALUE_20 || r == RangeEnum.VALUE_30) {
            children.getOrDefault(self.getLong("id"), new ArrayList<>()).forEach(c -> numbers.add(c.getString("number")));
        } else if (r == RangeEnum.VALUE_40 || r == RangeEnum.VALUE_50 || r == RangeEnum.VALUE_60) {
            addDescendants(self.getLong("id"), children, numbers, r == RangeEnum.VALUE_60);
            if (r == RangeEnum.VALUE_60 && numbers.isEmpty()) {
                numbers.add(memberNumber);
            }
        }
        return numbers;
    }

    private static void addDescendants(Long id, Map<Long, List<DynamicObject>> children, Set<String> numbers, boolean leafOnly) {
        for (DynamicObject child : children.getOrDefault(id, new ArrayList<>())) {
            boolean leaf = !children.containsKey(child.getLong("id"));
            if (!leafOnly || leaf) {
                numbers.add(child.getString("number"));
            }
            addDescendants(child.getLong("id"), children, numbers, leafOnly);
        }
    }
}
