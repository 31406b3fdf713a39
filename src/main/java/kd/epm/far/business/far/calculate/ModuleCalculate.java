/*
 * Turns a dataset's result into display data for one dashboard component. Multi-row data arrives
 * as a List of row maps; filteredRows keeps the rows passing the filter items, and chart, pie,
 * table, amount and rows reshape them into the "data" entry built by result. A dimension cell is
 * split at its first ';' into member number, used by filters, and member name, used for display.
 * Money columns are fmoney in any letter case or any key in moneyKeySet, and they are summed as
 * BigDecimal. Only amount accepts non-list data; the other methods throw KDBizException for it.
 */
package kd.epm.far.business.far.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;

/**
 * 组件数据的计算。多行数据集的行：维度列为 "成员编码;成员名称"，金额列为数值；
 * 单值数据集为一个数值。
 */
class ModuleCalculate {

    /**
     * Money column key, matched without regard to case by cell and isMoney.
     */
    private static final String FMONEY = "fmoney";

    private final String datasetType;
    private final Object sourceData;
    private final JSONObject request;
    private final List<DatasetFilterItem> filterItems;
    private final Set<String> moneyKeySet;

    ModuleCalculate(String datasetType, Object sourceData, JSONObject itemObject, List<DatasetFilterItem> filterItems,
            Set<String> moneyKeySet) {
        this.datasetType = datasetType;
        this.sourceData = sourceData;
        // itemObject must not be null; a missing dataset or request gives an empty request, so the
        // getters below return null and chart and pie report the unset settings.
        JSONObject dataset = itemObject.getJSONObject("dataset");
        JSONObject req = dataset == null ? null : dataset.getJSONObject("request");
        this.request = req == null ? new JSONObject() : req;
        // Null filters means every row is accepted.
        this.filterItems = filterItems == null ? Collections.emptyList() : filterItems;
        // May be null; then only fmoney counts as money.
        this.moneyKeySet = moneyKeySet;
    }

    /**
     * 图表：非金额的轴为分类，金额轴为数值；有图例时每个图例成员一个系列
     */
    Map<String, Object> chart() {
        String x = request.getString("xAxisNumber");
        String y = request.getString("yAxisNumber");
        // Whichever axis is money becomes the value, e.g. x=fmoney and y=entity gives entity
        // categories with fmoney values; if neither is money, x is the category.
        String category = isMoney(x) ? y : x;
        String value = isMoney(x) ? x : y;
        String legend = request.getString("legendNumber");
        if (isEmpty(category) || isEmpty(value)) {
            throw new KDBizException(ResManager.loadKDString("请设置图表的横轴和纵轴。", "ModuleCalculate_0", "epm-far-business"));
        }
        List<String> categories = new ArrayList<>();
        Map<String, Map<String, BigDecimal>> series = new LinkedHashMap<>();
        // Categories keep first-seen order, and the LinkedHashMap keeps series in first-seen
        // order.
        for (Map<String, Object> row : filteredRows()) {
            String categoryName = name(row.get(category));
            if (!categories.contains(categoryName)) {
                categories.add(categoryName);
            }
            // Without a dimension legend there is a single series named after the value column.
            String seriesName = isEmpty(legend) || isMoney(legend) ? value : name(row.get(legend));
            // Rows sharing series and category add up: (A;Asia, 10) and (A;Asia, 5) give 15 for
            // Asia.
            series.computeIfAbsent(seriesName, k -> new HashMap<>()).merge(categoryName, amount(cell(row, value)), BigDecimal::add);
        }
        List<Map<String, Object>> seriesList = new ArrayList<>();
        series.forEach((name, values) -> {
            List<BigDecimal> data = new ArrayList<>();
            // A category a series never saw gets 0, so every data list lines up with categories.
            categories.forEach(c -> data.add(values.getOrDefault(c, BigDecimal.ZERO)));
            Map<String, Object> one = new LinkedHashMap<>(2);
            one.put("name", name);
            one.put("data", data);
            seriesList.add(one);
        });
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("categories", categories);
        data.put("series", seriesList);
        return result(data);
    }

    /**
     * 饼图：图例维度的每个成员一块，值为显示值列的合计
     */
    Map<String, Object> pie() {
        String legend = request.getString("legendNumber");
        String value = request.getString("displayValueNumber");
        if (isEmpty(legend) || isEmpty(value)) {
            throw new KDBizException(ResManager.loadKDString("请设置饼图的图例和显示值。", "ModuleCalculate_1", "epm-far-business"));
        }
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (Map<String, Object> row : filteredRows()) {
            // Groups by member name, e.g. "E1;East" 3, "E1;East" 4 and "W;West" 2 give East 7 and
            // West 2; two members with the same name merge.
            sums.merge(name(row.get(legend)), amount(cell(row, value)), BigDecimal::add);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        sums.forEach((name, sum) -> {
            Map<String, Object> one = new LinkedHashMap<>(2);
            one.put("name", name);
            one.put("value", sum);
            data.add(one);
        });
        return result(data);
    }

    /**
     * 表格：按 TableColumns 的列取值，维度列显示成员名称
     */
    Map<String, Object> table() {
        JSONArray columns = request.getJSONArray("TableColumns");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : filteredRows()) {
            Map<String, Object> line = new LinkedHashMap<>();
            if (columns == null || columns.isEmpty()) {
                // Without TableColumns, every key of the row is copied, money as amounts and the
                // rest as names.
                row.forEach((k, v) -> line.put(k, isMoney(k) ? amount(v) : name(v)));
            } else {
                for (int i = 0; i < columns.size(); i++) {
                    String number = columns.getJSONObject(i).getString("number");
                    // A column missing from a row becomes "" for a dimension and 0 for money.
                    line.put(number, isMoney(number) ? amount(cell(row, number)) : name(row.get(number)));
                }
            }
            data.add(line);
        }
        return result(data);
    }

    /**
     * 指标：单值数据集的值，或多行数据集金额的合计
     */
    Map<String, Object> amount() {
        BigDecimal sum = BigDecimal.ZERO;
        // Multi-row data sums only the fmoney column, not other moneyKeySet columns.
        if (sourceData instanceof List) {
            for (Map<String, Object> row : filteredRows()) {
                sum = sum.add(amount(cell(row, FMONEY)));
            }
        } else {
            // A single value is parsed as a whole; null gives 0.
            sum = amount(sourceData);
        }
        List<BigDecimal> data = new ArrayList<>(1);
        data.add(sum);
        return result(data);
    }

    /**
     * 过滤后的行
     */
    Map<String, Object> rows() {
        return result(filteredRows());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> filteredRows() {
        if (!(sourceData instanceof List)) {
            // The message names the dataset type that cannot be filtered.
            throw new KDBizException(String.format(ResManager.loadKDString("数据集类型“%s”不能用于该组件。", "ModuleCalculate_2", "epm-far-business"), datasetType));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) sourceData) {
            if (accept(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 过滤条件按顺序以各行的连接符（and / or）组合
     */
    private boolean accept(Map<String, Object> row) {
        Boolean result = null;
        for (DatasetFilterItem item : filterItems) {
            boolean one = test(row, item);
            // Combines left to right with no precedence: items a, b (or), c (and) give (a or b)
            // and c. The first item's link is ignored, and any link other than "or" means and.
            result = result == null ? one : ("or".equalsIgnoreCase(item.getLink()) ? result || one : result && one);
        }
        // With no filter items every row passes.
        return result == null || result;
    }

    private boolean test(Map<String, Object> row, DatasetFilterItem item) {
        Object cell = cell(row, item.getDimensionNumber());
        // A null condition defaults to "="; conditions are trimmed and lower-cased before
        // matching.
        String condition = Objects.toString(item.getCondition(), "=").trim().toLowerCase();
        if ("is null".equals(condition)) {
            // Checks the raw cell, so a money cell of 0 is not null.
            return cell == null || Objects.toString(cell).isEmpty();
        }
        if ("is not null".equals(condition)) {
            return cell != null && !Objects.toString(cell).isEmpty();
        }
        // The member number is preferred; the free value is used only when it is empty.
        String expected = isEmpty(item.getMemberNumber()) ? item.getValue() : item.getMemberNumber();
        if (isMoney(item.getDimensionNumber())) {
            // Numeric comparison ignores scale, so "10.0" equals "10"; unknown conditions fall to
            // equality.
            int cmp = amount(cell).compareTo(amount(expected));
            switch (condition) {
                case ">": return cmp > 0;
                case ">=": return cmp >= 0;
                case "<": return cmp < 0;
                case "<=": return cmp <= 0;
                case "!=":
                case "<>": return cmp != 0;
                default: return cmp == 0;
            }
        }
        // Dimension filters compare the member number before ';'. "like" is a plain substring test
        // with no wildcards, so "10" matches "1001".
        String number = number(cell);
        switch (condition) {
            case "!=":
            case "<>": return !Objects.equals(number, expected);
            case "like": return number != null && expected != null && number.contains(expected);
            case "not like": return number == null || expected == null || !number.contains(expected);
            default: return Objects.equals(number, expected);
        }
    }

    /**
     * 金额列的编码不分大小写
     */
    private static Object cell(Map<String, Object> row, String column) {
        // Other columns need an exact key; fmoney matches the first key equal in any case, e.g.
        // "FMONEY".
        if (!FMONEY.equalsIgnoreCase(column)) {
            return row.get(column);
        }
        return row.entrySet().stream().filter(e -> FMONEY.equalsIgnoreCase(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private boolean isMoney(String column) {
        return column != null && (FMONEY.equalsIgnoreCase(column) || (moneyKeySet != null && moneyKeySet.contains(column)));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String number(Object cell) {
        if (cell == null) {
            return null;
        }
        String text = cell.toString();
        int index = text.indexOf(';');
        // "1001;Beijing" gives "1001"; text without ';' is returned whole.
        return index < 0 ? text : text.substring(0, index);
    }

    private static String name(Object cell) {
        if (cell == null) {
            return "";
        }
        String text = cell.toString();
        int index = text.indexOf(';');
        // "1001;Beijing" gives "Beijing"; a null cell gives "" so it still groups and displays.
        return index < 0 ? text : text.substring(index + 1);
    }

    private static BigDecimal amount(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Other values are parsed from their trimmed text; non-numeric text throws
        // NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    private static Map<String, Object> result(Object data) {
        // Every result map holds a single "data" key.
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
