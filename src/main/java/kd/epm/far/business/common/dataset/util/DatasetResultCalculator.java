/*
 * Computes dataset results in memory. getResult sends integration-metadata datasets to
 * metadataResult, which queries the schema entity with filters built from each column. For other
 * datasets, each expression item resolves to a dimension number and a member set, with ranges
 * expanded through BCMMsServiceHelper. Every fact row of the source model is then loaded and kept
 * only if its member fields fall in those sets. Grouped results go through pivoting, joins,
 * Arithmetic-based calculated columns, sorting and the top limit, in that order.
 */
package kd.epm.far.business.common.dataset.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.common.dataset.dto.DatasetCalculateVo;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetJoinVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 数据集取数：来源体系的数据（bcm_cubedata：model、各维度成员编码（维度编码小写为字段）、fmoney）按维度组合过滤，
 * 单值数据集为金额合计；多行数据集按分组维度汇总为行（维度编码 -> 成员编码，度量 -> 金额），
 * 再做列维转列、联接、计算列、排序和前 N 行。
 */
class DatasetResultCalculator {

    static final String FACT_ENTITY = "bcm_cubedata";
    static final String FMONEY = "FMONEY";

    private DatasetResultCalculator() {
    }

    /**
     * 来源模型的维度，按简称
     */
    static Map<String, DimensionInfo> dims(DatasetDto dto) {
        // The model type comes from both the source type and id; if two dimensions share a
        // shortnumber, the later one replaces the earlier.
        DisModelTypeEnum type = DisModelTypeEnum.getModelType(dto.getDataSrcType(), dto.getDataSrcId());
        Map<String, DimensionInfo> dims = new LinkedHashMap<>();
        for (DimensionInfo dim : new ModelStrategyEx(dto.getDataSrcId(), type.getType()).getDim().getDimList()) {
            dims.put(dim.getShortNumber(), dim);
        }
        return dims;
    }

    /**
     * 按逗号分开表达式的各项，花括号内的逗号不分
     */
    static List<String> items(String expression) {
        List<String> items = new ArrayList<>();
        if (expression == null) {
            return items;
        }
        // "Entity.{A;B},Account.C" gives ["Entity.{A;B}", "Account.C"]; a trailing comma adds no
        // item, but ",," in the middle adds an empty one.
        int depth = 0;
        StringBuilder item = new StringBuilder();
        for (char c : expression.toCharArray()) {
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        if (item.length() > 0) {
            items.add(item.toString().trim());
        }
        return items;
    }

    static Object getResult(DatasetDto dto) {
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())) {
            return metadataResult(dto);
        }
        Map<String, DimensionInfo> dims = dims(dto);
        Map<String, Set<String>> conditions = new HashMap<>();
        List<String> dimColumns = new ArrayList<>();
        // The model number is looked up once and reused by members for range expansion.
        String modelNumber = BCMMemberReader.findModelNumberById(dto.getDataSrcId());
        for (String item : items(dto.getExpression())) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item);
            DimensionInfo dim = parts.length == 2 ? dims.get(parts[0]) : null;
            // Malformed items and unknown shortnumbers are skipped, so they neither filter facts
            // nor add a default group column.
            if (dim == null) {
                continue;
            }
            dimColumns.add(dim.getNumber());
            Set<String> members = members(modelNumber, dim.getNumber(), parts[1]);
            // A null set, from a $ variable, leaves that dimension unrestricted; several items on
            // one dimension union their members.
            if (members != null) {
                conditions.computeIfAbsent(dim.getNumber(), k -> new LinkedHashSet<>()).addAll(members);
            }
        }
        List<DynamicObject> facts = new ArrayList<>();
        // All fact rows of the source model are read with every field, and the member filtering
        // happens in memory.
        for (DynamicObject fact : QueryServiceHelper.query(FACT_ENTITY, "*",
                new QFilter[]{new QFilter("model", "=", dto.getDataSrcId())})) {
            // Fact fields are named by the lowercased dimension number; with no conditions
            // allMatch is true and every fact is kept.
            if (conditions.entrySet().stream().allMatch(c -> c.getValue().contains(fact.getString(c.getKey().toLowerCase())))) {
                facts.add(fact);
            }
        }
        if ("1".equals(dto.getType())) {
            // Type "1" stops here with the fmoney sum of the kept facts, 0 when none match;
            // grouping, joins and sorting do not apply to it.
            return facts.stream().map(DatasetResultCalculator::money).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        List<String> groups = new ArrayList<>();
        // Group-by entries given as shortnumbers map to dimension numbers; unknown entries are
        // used as given.
        for (String group : split(dto.getGroupBy())) {
            DimensionInfo dim = dims.get(group);
            groups.add(dim == null ? group : dim.getNumber());
        }
        // Without group-by, the expression's dimensions become the grouping, so each distinct
        // member combination becomes one row.
        if (groups.isEmpty()) {
            groups = dimColumns;
        }
        List<String> pivotMembers = split(dto.getDimNum()).isEmpty() ? new ArrayList<>()
                : JSON.parseArray(dto.getMemberNum(), String.class);
        String pivotDim = pivotMembers.isEmpty() ? null : columnNumber(dims, dto.getDimNum());
        List<String> measures = split(dto.getValue());
        Map<List<String>, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject fact : facts) {
            // The key leaves out the pivot dimension, so facts that differ only in their pivot
            // member merge into one row.
            List<String> key = new ArrayList<>();
            Map<String, Object> row = new LinkedHashMap<>();
            for (String group : groups) {
                if (!group.equals(pivotDim)) {
                    key.add(fact.getString(group.toLowerCase()));
                    row.put(group, fact.getString(group.toLowerCase()));
                }
            }
            // The first fact of each key supplies the row map; later facts only add amounts into
            // it.
            Map<String, Object> target = rows.computeIfAbsent(key, k -> row);
            if (pivotDim == null) {
                // Every listed measure gets the same fmoney sum, so value "m1,m2" gives two
                // columns with equal totals.
                for (String measure : measures) {
                    target.merge(measure, money(fact), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            } else {
                // Each pivot member starts at 0 so every row carries every pivot column; facts
                // whose pivot member is not listed add nothing.
                pivotMembers.forEach(m -> target.putIfAbsent(m, BigDecimal.ZERO));
                String member = fact.getString(pivotDim.toLowerCase());
                if (pivotMembers.contains(member)) {
                    target.merge(member, money(fact), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>(rows.values());
        // Joins run before calculations, so calculated columns can read joined values, and both
        // run before sorting.
        if (dto.getManageVo() != null) {
            join(result, dto.getManageVo().getJoinVos());
            calculate(result, dto.getManageVo().getCalculateVos());
        }
        sort(result, columnNumber(dims, dto.getOrderBy()), dto.getAsc());
        // Top applies after sorting, and a null, zero or negative top keeps every row; the sublist
        // is copied into a new list.
        if (dto.getTop() != null && dto.getTop() > 0 && result.size() > dto.getTop()) {
            return new ArrayList<>(result.subList(0, dto.getTop()));
        }
        return result;
    }

    /**
     * 集成元数据数据集：集成对象的数据为以其编码为实体的行（属性编码为字段），按各列的过滤条件筛选；
     * 单值数据集为返回值列的合计，多行数据集按分组列（未分组时为其余显示列）汇总返回值列
     */
    private static Object metadataResult(DatasetDto dto) {
        DatasetDataVo data = JSON.parseObject(dto.getData(), DatasetDataVo.class);
        List<QFilter> filters = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<String> measures = split(dto.getValue());
        for (DatasetPropertyVo column : data.getColumns()) {
            for (DatasetFilterVo filter : column.getFilters()) {
                String op = filter.getCondition();
                // "in" takes semicolon-separated values and "like" wraps the value in %; the
                // condition text itself is passed as the QFilter operator.
                Object value = "in".equals(op) ? Arrays.asList(filter.getValue().split(";"))
                        : "like".equals(op) ? "%" + filter.getValue() + "%" : filter.getValue();
                filters.add(new QFilter(column.getNumber(), op, value));
            }
            // Columns that are neither measures nor hidden become the default grouping.
            if (!measures.contains(column.getNumber()) && (data.getHideColumns() == null || !data.getHideColumns().contains(column.getNumber()))) {
                columns.add(column.getNumber());
            }
        }
        // The queried entity is the number of the schema row whose id is the metadata id.
        DynamicObject schema = QueryServiceHelper.queryOne("isc_metadata_schema", "number",
                new QFilter[]{new QFilter("id", "=", data.getMetadata().getMetadataId())});
        List<String> groups = split(dto.getGroupBy()).isEmpty() ? columns : split(dto.getGroupBy());
        BigDecimal total = BigDecimal.ZERO;
        Map<List<Object>, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject source : QueryServiceHelper.query(schema.getString("number"),
                Stream.concat(groups.stream(), measures.stream()).collect(Collectors.joining(",")), filters.toArray(new QFilter[0]))) {
            // Group-by entries are used as property numbers without mapping, and the list of group
            // values is the row key.
            Map<String, Object> row = rows.computeIfAbsent(groups.stream().map(source::get).collect(Collectors.toList()), k -> new LinkedHashMap<>());
            groups.forEach(g -> row.put(g, source.get(g)));
            for (String measure : measures) {
                // Values go through toString into BigDecimal, with null as 0; total adds every
                // measure of every row, so with two measures the single value is their combined
                // sum.
                BigDecimal value = source.get(measure) == null ? BigDecimal.ZERO : new BigDecimal(source.get(measure).toString());
                row.merge(measure, value, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                total = total.add(value);
            }
        }
        return "1".equals(dto.getType()) ? total : new ArrayList<>(rows.values());
    }

    /**
     * Parts are trimmed and blank ones dropped, so " a, ,b " gives [a, b] and null gives an empty
     * list.
     */
    static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /**
     * Maps a shortnumber to its dimension number and otherwise keeps the trimmed text, so measures
     * and joined columns can also be sorted; blank gives null, which turns sorting off.
     */
    private static String columnNumber(Map<String, DimensionInfo> dims, String column) {
        if (column == null || column.trim().isEmpty()) {
            return null;
        }
        DimensionInfo dim = dims.get(column.trim());
        return dim == null ? column.trim() : dim.getNumber();
    }

    /**
     * 成员部分：$All、$Cur、$Curs 不限；{a;b} 为多个；成员后可带范围（如 A1.Descendants）
     */
    private static Set<String> members(String modelNumber, String dimNumber, String text) {
        // "$All" gives null, and "{A;B}" gives {A, B}; "{A;$Cur}" also gives null, so one variable
        // in a list lifts the whole restriction.
        if (text.startsWith("$") && !text.startsWith("{")) {
            return null;
        }
        String body = text.startsWith("{") && text.endsWith("}") ? text.substring(1, text.length() - 1) : text;
        Set<String> members = new LinkedHashSet<>();
        for (String one : body.split(";")) {
            if (one.startsWith("$")) {
                return null;
            }
            // The suffix after the last dot is read as a range only when RangeEnum knows it.
            // VALUE_10 keeps just the member itself, while other ranges expand to member numbers.
            // An unknown suffix stays part of the member number.
            int dot = one.lastIndexOf('.');
            RangeEnum range = dot > 0 ? RangeEnum.getRangeByNumber(one.substring(dot + 1)) : null;
            if (range == null || range == RangeEnum.VALUE_10) {
                members.add(range == null ? one : one.substring(0, dot));
            } else {
                members.addAll(BCMMsServiceHelper.batchGetMemberNumbers(modelNumber, dimNumber, one.substring(0, dot), range));
            }
        }
        return members;
    }

    private static BigDecimal money(DynamicObject fact) {
        // A null fmoney counts as 0, so sums never meet a null amount.
        BigDecimal value = fact.getBigDecimal("fmoney");
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 联接：行中 joinNumber 列的值等于来源实体 onField 字段的那条数据，其输出字段写入“实体.字段”列
     */
    private static void join(List<Map<String, Object>> rows, List<DatasetJoinVo> joins) {
        if (joins == null) {
            return;
        }
        for (DatasetJoinVo join : joins) {
            // selectFields takes precedence over the comma string selectFieldStr; a join with no
            // fields is skipped.
            Set<String> fields = join.getSelectFields() == null ? new LinkedHashSet<>(split(join.getSelectFieldStr()))
                    : join.getSelectFields();
            if (fields.isEmpty()) {
                continue;
            }
            Map<String, DynamicObject> byKey = new HashMap<>();
            // The whole join entity is read without filters; when onField values repeat, the first
            // row read wins.
            for (DynamicObject row : QueryServiceHelper.query(join.getEntityName(), join.getOnField() + "," + String.join(",", fields),
                    new QFilter[0])) {
                byKey.putIfAbsent(row.getString(join.getOnField()), row);
            }
            for (Map<String, Object> row : rows) {
                // The row value is compared as a string, so null becomes "null"; an unmatched row
                // still gets every entity.field column set to null.
                DynamicObject matched = byKey.get(String.valueOf(row.get(join.getJoinNumber())));
                for (String field : fields) {
                    row.put(join.getEntityName() + "." + field, matched == null ? null : matched.get(field));
                }
            }
        }
    }

    private static void calculate(List<Map<String, Object>> rows, List<DatasetCalculateVo> calculates) {
        if (calculates == null) {
            return;
        }
        // Calculations run in list order, so a later calculated column can use an earlier one's
        // value in the same row.
        for (DatasetCalculateVo calculate : calculates) {
            for (Map<String, Object> row : rows) {
                row.put(calculate.getNumber(), new Arithmetic(calculate.getExpression(), row).evaluate());
            }
        }
    }

    private static void sort(List<Map<String, Object>> rows, String column, String asc) {
        if (column == null) {
            return;
        }
        // Values other than BigDecimal compare as strings, so "10" sorts before "9"; nulls come
        // first.
        Comparator<Map<String, Object>> comparator = Comparator.comparing(r -> (Comparable) comparable(r.get(column)),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        // Only desc, 0 or false give descending order, and anything else, null included, sorts
        // ascending; reversing also moves the nulls last.
        boolean desc = "desc".equalsIgnoreCase(asc) || "0".equals(asc) || "false".equalsIgnoreCase(asc);
        rows.sort(desc ? comparator.reversed() : comparator);
    }

    private static Object comparable(Object value) {
        return value instanceof BigDecimal || value == null ? value : String.valueOf(value);
    }

    /**
     * 四则运算（+ - * / 与括号），操作数为数字或行中的列；缺值按 0，除以 0 得 0
     */
    private static class Arithmetic {
        private final String text;
        private final Map<String, Object> row;
        /**
         * Shared cursor advanced by sum, product and operand; each instance evaluates its text
         * once.
         */
        private int pos;

        Arithmetic(String text, Map<String, Object> row) {
            // Only spaces are removed, so tabs or other whitespace stay inside tokens.
            this.text = text.replace(" ", "");
            this.row = row;
        }

        BigDecimal evaluate() {
            return sum();
        }

        /**
         * Products are built first, so * and / bind tighter, and equal operators group left to
         * right: "10-4-3" is (10-4)-3 = 3.
         */
        private BigDecimal sum() {
            BigDecimal value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                value = op == '+' ? value.add(product()) : value.subtract(product());
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = operand();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                BigDecimal right = operand();
                value = op == '*' ? value.multiply(right)
                        : right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return value;
        }

        private BigDecimal operand() {
            // A leading minus negates the next operand, so "-A*2" is (-A)*2 and "--3" is 3.
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return operand().negate();
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                BigDecimal value = sum();
                // Steps past the closing parenthesis where sum stopped.
                pos++;
                return value;
            }
            int start = pos;
            // A token runs up to the next operator or parenthesis, so a name may hold dots, as
            // joined "entity.field" columns do.
            while (pos < text.length() && "+-*/()".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.matches("\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            // Other tokens are read from the row; a missing or null column counts as 0, and a
            // non-numeric value makes the BigDecimal constructor throw NumberFormatException.
            Object value = row.get(token);
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
    }
}
