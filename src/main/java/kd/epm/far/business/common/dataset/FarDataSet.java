package kd.epm.far.business.common.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.cache.IDNumberTreeNode;
import kd.epm.far.common.common.cache.MemberReader;

/**
 * 分析组件的数据集取数。数据取自来源体系的数据（bcm_cubedata：体系、各维度成员编码、金额 fmoney）。
 * 表达式为 "简称.成员" 的逗号列表：$All 取全部成员，$Cur / $Curs 取组件维度参数中选中的成员。
 * 多行数据集（type 2）按表达式中的维度汇总为行：维度编码 -> "成员编码;成员名称"，fmoney -> 金额；
 * 单值数据集（type 1）返回金额合计。联动/下钻选中的成员取其本身及下级成员的数据。
 */
public class FarDataSet {

    public static final String FACT_ENTITY = "bcm_cubedata";
    public static final String FMONEY = "fmoney";

    private final Long datasetId;
    private final JSONObject eventArgs;

    public FarDataSet(Long datasetId, JSONObject eventArgs) {
        this.datasetId = datasetId;
        this.eventArgs = eventArgs;
    }

    public Object getResult(AnalysisDataHandler handler, Map<String, String> needFillProperty) {
        DynamicObject dataset = QueryServiceHelper.queryOne("fidm_dataset", "id,type", new QFilter("id", "=", datasetId).toArray());
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrcid,expression",
                new QFilter("dataset", "=", datasetId).toArray());
        if (dataset == null || single == null) {
            throw new KDBizException(ResManager.loadKDString("数据集不存在或未设置取数。", "FarDataSet_0", "epm-far-business"));
        }
        long srcModelId = single.getLong("datasrcid");
        Map<String, DynamicObject> dims = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel",
                new QFilter("model", "=", srcModelId).toArray())) {
            dims.put(dim.getString("shortnumber"), dim);
        }
        // 维度编码 -> 可取的成员编码（null 为不限）
        Map<String, Set<String>> conditions = new LinkedHashMap<>(8);
        Map<String, DynamicObject> columns = new LinkedHashMap<>(8);
        String expression = single.getString("expression");
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            DynamicObject dim = parts.length == 2 ? dims.get(parts[0]) : null;
            if (dim == null) {
                continue;
            }
            String dimNumber = dim.getString("number");
            columns.put(dimNumber, dim);
            Set<String> members = getMembers(parts[0], parts[1]);
            if (members != null) {
                conditions.computeIfAbsent(dimNumber, k -> new HashSet<>()).addAll(members);
            }
        }
        if (handler != null) {
            String modelNumber = BCMMemberReader.findModelNumberById(srcModelId);
            handler.getDimMembers().forEach((dimNumber, member) -> conditions.put(dimNumber, withDescendants(modelNumber, dimNumber, member)));
        }
        List<DynamicObject> facts = new ArrayList<>();
        for (DynamicObject fact : QueryServiceHelper.query(FACT_ENTITY, "*", new QFilter("model", "=", srcModelId).toArray())) {
            if (matches(fact, conditions)) {
                facts.add(fact);
            }
        }
        if ("1".equals(dataset.getString("type"))) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject fact : facts) {
                sum = sum.add(money(fact));
            }
            return sum;
        }
        if (!"2".equals(dataset.getString("type"))) {
            throw new KDBizException(ResManager.loadKDString("该类型的数据集不能在组件中取数。", "FarDataSet_1", "epm-far-business"));
        }
        return toRows(facts, columns, needFillProperty);
    }

    /**
     * $All 为不限；$Cur / $Curs 取维度参数（item.dataset.dimParams）中该简称选中的成员，未选中时不限
     */
    private Set<String> getMembers(String shortNumber, String member) {
        if ("$All".equalsIgnoreCase(member)) {
            return null;
        }
        if (!member.startsWith("$")) {
            Set<String> members = new HashSet<>(1);
            members.add(member);
            return members;
        }
        JSONObject dataset = eventArgs == null || eventArgs.getJSONObject("item") == null ? null
                : eventArgs.getJSONObject("item").getJSONObject("dataset");
        JSONArray dimParams = dataset == null ? null : dataset.getJSONArray("dimParams");
        if (dimParams == null) {
            return null;
        }
        for (int i = 0; i < dimParams.size(); i++) {
            JSONObject param = dimParams.getJSONObject(i);
            if (!shortNumber.equals(param.getString("shortNumber"))) {
                continue;
            }
            Set<String> members = new HashSet<>(4);
            JSONObject one = param.getJSONObject("member");
            if (one != null && one.getString("number") != null) {
                members.add(one.getString("number"));
            }
            JSONArray many = param.getJSONArray("members");
            if (many != null) {
                for (int j = 0; j < many.size(); j++) {
                    members.add(many.getJSONObject(j).getString("number"));
                }
            }
            return members.isEmpty() ? null : members;
        }
        return null;
    }

    /**
     * 联动/下钻的成员及其下级成员
     */
    private static Set<String> withDescendants(String modelNumber, String dimNumber, String member) {
        Set<String> members = new HashSet<>(8);
        members.add(member);
        IDNumberTreeNode node = modelNumber == null ? null : MemberReader.findMemberByNumberEx(modelNumber, dimNumber, member);
        List<IDNumberTreeNode> pending = new ArrayList<>();
        if (node != null) {
            pending.add(node);
        }
        while (!pending.isEmpty()) {
            IDNumberTreeNode next = pending.remove(pending.size() - 1);
            members.add(next.getNumber());
            pending.addAll(next.getChildren());
        }
        return members;
    }

    private static boolean matches(DynamicObject fact, Map<String, Set<String>> conditions) {
        for (Map.Entry<String, Set<String>> condition : conditions.entrySet()) {
            if (!condition.getValue().contains(fact.getString(condition.getKey().toLowerCase()))) {
                return false;
            }
        }
        return true;
    }

    private static BigDecimal money(DynamicObject fact) {
        BigDecimal value = fact.getBigDecimal(FMONEY);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 按列维度汇总金额，行的顺序为各组合首次出现的顺序
     */
    private static List<Map<String, Object>> toRows(List<DynamicObject> facts, Map<String, DynamicObject> columns,
            Map<String, String> needFillProperty) {
        Map<List<String>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>(16);
        for (DynamicObject fact : facts) {
            List<String> key = new ArrayList<>(columns.size());
            for (String dimNumber : columns.keySet()) {
                key.add(fact.getString(dimNumber.toLowerCase()));
            }
            Map<String, Object> row = groups.get(key);
            if (row == null) {
                row = new LinkedHashMap<>(columns.size() + 1);
                int i = 0;
                for (Map.Entry<String, DynamicObject> column : columns.entrySet()) {
                    String member = key.get(i++);
                    row.put(column.getKey(), member + ";" + memberName(column.getValue(), member, names));
                    String property = needFillProperty == null ? null : needFillProperty.get(column.getKey());
                    if (property != null) {
                        row.put(property, memberName(column.getValue(), member, names));
                    }
                }
                row.put(FMONEY, BigDecimal.ZERO);
                groups.put(key, row);
            }
            row.put(FMONEY, ((BigDecimal) row.get(FMONEY)).add(money(fact)));
        }
        return new ArrayList<>(groups.values());
    }

    private static String memberName(DynamicObject dim, String member, Map<String, String> names) {
        String key = dim.getString("number") + "." + member;
        return names.computeIfAbsent(key, k -> {
            String memberModel = dim.getString("membermodel");
            if (Objects.toString(memberModel, "").isEmpty()) {
                return member;
            }
            DynamicObject row = QueryServiceHelper.queryOne(memberModel, "name",
                    new QFilter[]{new QFilter("dimension", "=", dim.getLong("id")), new QFilter("number", "=", member)});
            return row == null ? member : row.getString("name");
        });
    }
}
