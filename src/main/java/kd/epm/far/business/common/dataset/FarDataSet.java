/*
 * Runs an analysis component's dataset query. getResult reads the dataset type and collects the
 * member selections from the event arguments; type "3" datasets go to PreviewDataSet. For other
 * types it loads the DTO, indexes the data source model's dimensions by number, and substitutes
 * the selected members into the expression's $ items. When a handler carries linkage or drill
 * members, those items are widened to each member plus its descendants; variables are then
 * replaced and DatasetUtil.getResult runs. When the result is a list of rows, each dimension
 * column is rewritten as "number;name", with names queried once per member and cached.
 */
package kd.epm.far.business.common.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.cache.IDNumberTreeNode;
import kd.epm.far.common.common.cache.MemberReader;

/**
 * 分析组件的数据集取数（DatasetUtil.getResult）：表达式中 $Cur / $Curs 的维度取组件维度参数（item.dataset.dimParams）选中的成员，
 * 联动/下钻选中成员的维度取该成员及其下级成员，变量取缺省值。多行数据集的维度列为 "成员编码;成员名称"；
 * 多值数据集为 名称 -> 值。
 */
public class FarDataSet {

    private final Long datasetId;
    private final JSONObject eventArgs;

    public FarDataSet(Long datasetId, JSONObject eventArgs) {
        this.datasetId = datasetId;
        this.eventArgs = eventArgs;
    }

    public Object getResult(AnalysisDataHandler handler, Map<String, String> needFillProperty) {
        // Only id and type are read here. A missing dataset raises a business exception before
        // anything else runs.
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,type", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或未设置取数。", "FarDataSet_0", "epm-far-business"));
        }
        Map<String, Set<String>> params = paramMembers();
        // A multi-value dataset uses the same member selections with variables replaced. The
        // handler and needFillProperty play no part on this path.
        if ("3".equals(dataset.getString("type"))) {
            return new PreviewDataSet(datasetId, params, true).getResult();
        }
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        // Keyed by dimension number. The same map drives both the linkage lookup and the naming of
        // result columns.
        Map<String, DynamicObject> dims = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,membermodel",
                new QFilter("model", "=", dto.getDataSrcId()).toArray())) {
            dims.put(dim.getString("number"), dim);
        }
        // Parameter substitution runs first, and the linkage replacement works on its output.
        String expression = DatasetUtil.replaceExpressionDimVar(null, dto.getExpression(), params);
        // With no handler, or a handler with no dimension members, the linkage step is skipped.
        if (handler != null && !handler.getDimMembers().isEmpty()) {
            expression = replaceLinkageDims(expression, handler.getDimMembers(), dims, BCMMemberReader.findModelNumberById(dto.getDataSrcId()));
        }
        // Variables are replaced last, after the dimension members are settled.
        expression = DatasetExpressionHelper.getReplacedVar(expression, dto.getDiscmodelId(), null, true, false, dto.getChapterId());
        dto.setExpression(expression);
        // Both fields get the final expression before the query runs.
        dto.setTempExpression(expression);
        Object result = DatasetUtil.getResult(dto);
        // Only row lists get member names. A single value is returned unchanged.
        if (result instanceof List) {
            addMemberNames((List<Map<String, Object>>) result, dims, needFillProperty);
        }
        return result;
    }

    /**
     * 组件维度参数选中的成员，按维度简称（大写）
     */
    private Map<String, Set<String>> paramMembers() {
        Map<String, Set<String>> params = new HashMap<>(8);
        // Each level is null-checked, so a missing item, dataset or dimParams gives an empty map.
        JSONObject item = eventArgs == null ? null : eventArgs.getJSONObject("item");
        JSONObject dataset = item == null ? null : item.getJSONObject("dataset");
        JSONArray dimParams = dataset == null ? null : dataset.getJSONArray("dimParams");
        for (int i = 0; dimParams != null && i < dimParams.size(); i++) {
            JSONObject param = dimParams.getJSONObject(i);
            // The single "member" and the "members" array are merged into one set. The single
            // member comes first and duplicates collapse.
            Set<String> members = new LinkedHashSet<>(4);
            JSONObject one = param.getJSONObject("member");
            if (one != null && one.getString("number") != null) {
                members.add(one.getString("number"));
            }
            JSONArray many = param.getJSONArray("members");
            for (int j = 0; many != null && j < many.size(); j++) {
                members.add(many.getJSONObject(j).getString("number"));
            }
            // Parameters with no members or no shortNumber are dropped. Keys are upper-cased with
            // the English locale, so "ent" becomes "ENT".
            if (!members.isEmpty() && param.getString("shortNumber") != null) {
                params.put(param.getString("shortNumber").toUpperCase(Locale.ENGLISH), members);
            }
        }
        return params;
    }

    /**
     * 表达式中联动/下钻维度的 $ 项换为所选成员及其下级成员
     */
    private static String replaceLinkageDims(String expression, Map<String, String> dimMembers, Map<String, DynamicObject> dims,
            String modelNumber) {
        Map<String, Set<String>> byShortNumber = new HashMap<>(4);
        // dimMembers is keyed by dimension number. Dimensions not in this model are skipped, and
        // the result is keyed by the stored shortnumber without upper-casing.
        dimMembers.forEach((dimNumber, member) -> {
            DynamicObject dim = dims.get(dimNumber);
            if (dim != null) {
                byShortNumber.put(dim.getString("shortnumber"), withDescendants(modelNumber, dimNumber, member));
            }
        });
        List<String> items = new ArrayList<>();
        // A null expression yields an empty string.
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            // An item is rewritten only when it splits into exactly two parts, its member part
            // starts with "$", and its dimension short number has a linkage selection. For
            // example, parts ENT and $Cur with selection E1, whose child is E2, become
            // "ENT.{E1;E2}".
            Set<String> members = parts.length == 2 && parts[1].startsWith("$") ? byShortNumber.get(parts[0]) : null;
            // Items that are not rewritten are kept, trimmed.
            items.add(members == null ? item.trim() : parts[0] + ".{" + String.join(";", members) + "}");
        }
        return String.join(",", items);
    }

    private static Set<String> withDescendants(String modelNumber, String dimNumber, String member) {
        Set<String> members = new LinkedHashSet<>(8);
        // The selected member always comes first, even when the member cache does not find it.
        members.add(member);
        // Without a model number there is no lookup, and only the member itself is returned.
        IDNumberTreeNode node = modelNumber == null ? null : MemberReader.findMemberByNumberEx(modelNumber, dimNumber, member);
        List<IDNumberTreeNode> pending = new ArrayList<>();
        if (node != null) {
            pending.add(node);
        }
        // pending is used as a stack, so all descendants are added depth-first. The set absorbs
        // repeats, including the selected member when its node adds it again.
        while (!pending.isEmpty()) {
            IDNumberTreeNode next = pending.remove(pending.size() - 1);
            members.add(next.getNumber());
            pending.addAll(next.getChildren());
        }
        return members;
    }

    /**
     * 维度列的值写为 "成员编码;成员名称"；needFillProperty（维度编码 -> 列）中的列填成员名称
     */
    private static void addMemberNames(List<Map<String, Object>> rows, Map<String, DynamicObject> dims, Map<String, String> needFillProperty) {
        Map<String, String> names = new HashMap<>(16);
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, DynamicObject> dim : dims.entrySet()) {
                // Only dimension columns that are present in the row are rewritten.
                Object member = row.get(dim.getKey());
                if (member == null) {
                    continue;
                }
                String name = memberName(dim.getValue(), member.toString(), names);
                // The cell is replaced in place, for example "E1" becomes "E1;Entity one".
                row.put(dim.getKey(), member + ";" + name);
                // needFillProperty maps a dimension number to an extra column, which gets just the
                // name.
                String property = needFillProperty == null ? null : needFillProperty.get(dim.getKey());
                if (property != null) {
                    row.put(property, name);
                }
            }
        }
    }

    private static String memberName(DynamicObject dim, String member, Map<String, String> names) {
        // The cache key is "dimensionNumber.member", and the cache is shared across all rows, so
        // each member is queried at most once per call.
        return names.computeIfAbsent(dim.getString("number") + "." + member, k -> {
            String memberModel = dim.getString("membermodel");
            // A dimension with no member model uses the member number as its name.
            if (Objects.toString(memberModel, "").isEmpty()) {
                return member;
            }
            DynamicObject row = QueryServiceHelper.queryOne(memberModel, "name",
                    new QFilter[]{new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "=", member)});
            // A member that is not found also falls back to its number.
            return row == null ? member : row.getString("name");
        });
    }
}
