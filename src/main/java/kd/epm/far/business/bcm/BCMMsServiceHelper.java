/*
 * Serves consolidation lookups on templates, member ranges, report sections and template areas,
 * each through its own platform query. The two range methods share one scheme: load members into a
 * parent-id to children map, then expand a start member by a RangeEnum code, with addDescendants
 * walking that map depth-first. batchGetMemberNumbers returns bare numbers for one member, while
 * batchGetMembersByIds resolves many ranges back to id, number and name. Section and area readers
 * turn stored JSON text into collections with fastjson.
 */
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
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMember;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.bcm.dto.MemberRange;
import kd.epm.far.business.bcm.dto.MemberRangeInput;
import kd.epm.far.business.bcm.dto.MemberRangeResult;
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
            // Display text is number, a space, then name; for example number T01 and name Balance
            // give "T01 Balance".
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
        // No dimension or no member entity gives an empty set.
        if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
            return numbers;
        }
        // Children lists keyed by parent id; top-level members land under their own parent value
        // too, so every loaded member is in some list.
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        DynamicObject self = null;
        // Only the dimension filter applies; sorting by number fixes the order of each children
        // list and so of the result.
        for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "id,number,parent.id",
                new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))}, "number")) {
            children.computeIfAbsent(member.getLong("parent.id"), k -> new ArrayList<>()).add(member);
            // If several rows share the number, the last one read becomes the start member.
            if (memberNumber.equals(member.getString("number"))) {
                self = member;
            }
        }
        if (self == null) {
            return numbers;
        }
        // A null range falls back to VALUE_10, the member alone.
        RangeEnum r = range == null ? RangeEnum.VALUE_10 : range;
        // VALUE_10, VALUE_30 and VALUE_50 include the start member itself.
        if (r == RangeEnum.VALUE_10 || r == RangeEnum.VALUE_30 || r == RangeEnum.VALUE_50) {
            numbers.add(memberNumber);
        }
        if (r == RangeEnum.VALUE_20 || r == RangeEnum.VALUE_30) {
            children.getOrDefault(self.getLong("id"), new ArrayList<>()).forEach(c -> numbers.add(c.getString("number")));
        } else if (r == RangeEnum.VALUE_40 || r == RangeEnum.VALUE_50 || r == RangeEnum.VALUE_60) {
            // VALUE_40 and VALUE_50 add every descendant; VALUE_60 adds only descendants that have
            // no children.
            addDescendants(self.getLong("id"), children, numbers, r == RangeEnum.VALUE_60);
            // An empty set here means the member has no children, so it is its own leaf: for a
            // childless member M, VALUE_60 returns {M}.
            if (r == RangeEnum.VALUE_60 && numbers.isEmpty()) {
                numbers.add(memberNumber);
            }
        }
        return numbers;
    }

    /**
     * 成员实体中各成员按范围（RangeEnum 的取值）展开的成员，去重
     */
    public static List<MemberRangeResult> batchGetMembersByIds(MemberRangeInput input) {
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        // All members of the model in the given entity, read once in dseq order and shared by
        // every requested range.
        for (DynamicObject member : QueryServiceHelper.query(input.getEntityName(), "id,number,name,parent.id",
                new QFilter[]{new QFilter("model", "=", input.getModelId())}, "dseq")) {
            children.computeIfAbsent(member.getLong("parent.id"), k -> new ArrayList<>()).add(member);
            byId.put(member.getLong("id"), member);
        }
        Map<Long, MemberRangeResult> result = new LinkedHashMap<>();
        for (MemberRange range : input.getMembers()) {
            DynamicObject self = byId.get(range.getId());
            // Ids not among the loaded members are skipped without error.
            if (self == null) {
                continue;
            }
            Set<String> numbers = new LinkedHashSet<>();
            // A range value that maps to none of the six constants leaves the number set empty, so
            // that entry adds nothing.
            RangeEnum r = RangeEnum.getRangeByVal(range.getRange());
            if (r == RangeEnum.VALUE_10 || r == RangeEnum.VALUE_30 || r == RangeEnum.VALUE_50) {
                numbers.add(self.getString("number"));
            }
            if (r == RangeEnum.VALUE_20 || r == RangeEnum.VALUE_30) {
                children.getOrDefault(range.getId(), new ArrayList<>()).forEach(c -> numbers.add(c.getString("number")));
            } else if (r == RangeEnum.VALUE_40 || r == RangeEnum.VALUE_50 || r == RangeEnum.VALUE_60) {
                addDescendants(range.getId(), children, numbers, r == RangeEnum.VALUE_60);
                if (r == RangeEnum.VALUE_60 && numbers.isEmpty()) {
                    numbers.add(self.getString("number"));
                }
            }
            // Numbers are matched back to members by number, so every member sharing a matched
            // number is added, in dseq order; putIfAbsent keeps the first entry per id when ranges
            // overlap.
            for (DynamicObject member : byId.values()) {
                if (numbers.contains(member.getString("number"))) {
                    MemberRangeResult item = new MemberRangeResult();
                    item.setId(member.getString("id"));
                    item.setNumber(member.getString("number"));
                    item.setName(member.getString("name"));
                    result.putIfAbsent(member.getLong("id"), item);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Depth-first, pre-order walk of the children map; a child counts as a leaf when it has no
     * list of its own. For A with child B and grandchild C, leafOnly adds only C, otherwise B then
     * C.
     */
    private static void addDescendants(Long id, Map<Long, List<DynamicObject>> children, Set<String> numbers, boolean leafOnly) {
        for (DynamicObject child : children.getOrDefault(id, new ArrayList<>())) {
            boolean leaf = !children.containsKey(child.getLong("id"));
            if (!leafOnly || leaf) {
                numbers.add(child.getString("number"));
            }
            addDescendants(child.getLong("id"), children, numbers, leafOnly);
        }
    }

    /**
     * 合并模型（编码）某维度（编码）下的成员；没有时为 null
     */
    public static BCMMember findMemberByNumber(String modelNumber, String dimNumber, String memberNumber) {
        BCMMemberTreeNode node = BCMMemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        return node == BCMMemberTreeNode.NotFoundTreeNode ? null : new BCMMember(node.getId(), node.getNumber(), node.getName());
    }

    /**
     * 报表切片（bcm_reportsection）是否含浮动区域
     */
    public static boolean reportsectionCheckArea(Long sectionId) {
        DynamicObject section = QueryServiceHelper.queryOne("bcm_reportsection", "hasfloat",
                new QFilter[]{new QFilter("id", "=", sectionId)});
        return section != null && section.getBoolean("hasfloat");
    }

    /**
     * 报表切片的页码维度、切片维度与切片成员组合（pagedim、dimkeys、dimvalues 为 JSON 列表）
     */
    public static kd.epm.far.business.bcm.dto.ReportDimResult reportDimResultQueryData(Long sectionId) {
        DynamicObject section = QueryServiceHelper.queryOne("bcm_reportsection", "pagedim,dimkeys,dimvalues",
                new QFilter[]{new QFilter("id", "=", sectionId)});
        kd.epm.far.business.bcm.dto.ReportDimResult result = new kd.epm.far.business.bcm.dto.ReportDimResult();
        String pageDim = section == null ? null : section.getString("pagedim");
        // A missing section or an empty pagedim gives the JSON text "[]" rather than null.
        result.setPageDim(pageDim == null || pageDim.isEmpty() ? "[]" : pageDim);
        // Keys pass through a LinkedHashSet, dropping duplicates while keeping JSON order.
        result.setDimKeys(new LinkedHashSet<>(jsonList(section == null ? null : section.getString("dimkeys"))));
        result.setDimValues(jsonList(section == null ? null : section.getString("dimvalues")));
        return result;
    }

    private static List<String> jsonList(String json) {
        // Null or empty text becomes an empty mutable list instead of a parse.
        return json == null || json.isEmpty() ? new ArrayList<>() : com.alibaba.fastjson.JSON.parseArray(json, String.class);
    }

    /**
     * 报表模板的区域信息（模板的 areainfo，JSON）：hasDim、hasExtend、extendsMap（拓展模型编码 -> 维度）、
     * pageDim、hideDim；模板没有区域信息时为空
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAreaByTemplateId(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "areainfo",
                new QFilter[]{new QFilter("id", "=", templateId)});
        String info = template == null ? null : template.getString("areainfo");
        if (info == null || info.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> area = com.alibaba.fastjson.JSON.parseObject(info, LinkedHashMap.class);
        Object extendsMap = area.get("extendsMap");
        // Each extendsMap value is read as a JSON list of strings and replaced by an
        // insertion-ordered set, so duplicates collapse while key and value order stay as stored.
        if (extendsMap instanceof Map) {
            Map<String, Set<String>> sets = new LinkedHashMap<>();
            ((Map<String, Object>) extendsMap).forEach((k, v) -> sets.put(k, new LinkedHashSet<>((List<String>) v)));
            area.put("extendsMap", sets);
        }
        return area;
    }
}
