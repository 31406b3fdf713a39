/*
 * Parses dataset dimension expressions. It splits items into shortnumber and member, and it turns
 * a member of a consolidation model into a display map, with findMember chaining bcm_model,
 * bcm_dimension and the dimension's member entity. It collects the dimensions an expression uses,
 * checks them against the source model, and replaces $number$ variables with default values. In
 * getExpressionDimList and getReplacedVar an item is a variable when it starts and ends with $ and
 * is longer than two characters; its default comes from fidm_disc_variable by model and number.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 数据集维度表达式（"简称.成员[.范围]"，多个以逗号分隔）的解析
 */
public class DatasetExpressionHelper {

    /**
     * Map keys that buildMemberMap fills with the range number and the range display name.
     */
    public static final String RANGE = "range";
    public static final String RANGENAME = "rangename";
    /** 成员后缀可写的范围编码 */
    public static final java.util.Set<String> RANGE_NUMBER_SET = java.util.Arrays.stream(RangeEnum.values())
            .map(RangeEnum::getNumber).collect(java.util.stream.Collectors.toSet());

    /**
     * 解析的用途：维度分析（回填 id、编码和标签）或数据集公式
     */
    public enum ExpressoinPurpose {
        DIMANALYSIS, DATASETFORMULA
    }

    /**
     * 在第一个 "." 处分为维度简称和成员；没有 "." 或任一部分为空时只返回原串
     */
    public static String[] splitDimAndMemb(String item) {
        // Only the first dot splits, so "Entity.A1.X" gives ["Entity", "A1.X"]; ".A1" (dot at 0)
        // and "Entity." (dot last) return the trimmed text alone, which callers treat as
        // malformed.
        String text = item.trim();
        int index = text.indexOf('.');
        if (index <= 0 || index == text.length() - 1) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    /**
     * 把合并/报表体系的一个成员写入 map：shortNumber、dimnumber、number、name、range、rangename，
     * 维度分析时还有 id 和 label。$Cur、$All、$Curs 为特殊变量，其他 "$" 变量无法解析。
     */
    public static void buildMemberMap(String shortNumber, String member, Map<String, String> map, String modelNumber,
            String dimNumber, String purpose) {
        // purpose is compared with the enum name, so any other string, null included, is handled
        // as formula use.
        boolean analysis = ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose);
        map.put("shortNumber", shortNumber);
        map.put("dimnumber", dimNumber);
        // Both range keys are preset to empty so they exist on every path; the $ branch returns
        // with them still empty.
        map.put(RANGE, "");
        map.put(RANGENAME, "");
        // A $ anywhere in the member, not only at the start, takes this branch, and no member
        // lookup is made for it.
        if (member.contains("$")) {
            if (DatasetSpecialVarHelper.isEqualsCurVar(member)) {
                map.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3", "epm-far-formplugin"));
            } else if (DatasetSpecialVarHelper.isEqualsAllVar(member)) {
                map.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "epm-far-formplugin"));
            } else if (DatasetSpecialVarHelper.CURS_VAR.equalsIgnoreCase(member)) {
                map.put("name", ResManager.loadKDString("范围成员", "DataSetDimGuidePlugin_9", "epm-far-formplugin"));
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("包含其他变量成员无法解析", "DataSetDimGuidePlugin_5", "epm-far-formplugin"));
            }
            map.put("number", member);
            return;
        }
        // 最后一段是已知范围时拆出范围，否则整串为成员编码
        String number = member;
        // VALUE_10 is the default when the last dot is missing or its suffix is not a RangeEnum
        // number; for "A1.B2" with B2 unknown, the whole "A1.B2" stays the number.
        RangeEnum range = RangeEnum.VALUE_10;
        int dot = member.lastIndexOf('.');
        if (dot > 0) {
            RangeEnum last = RangeEnum.getRangeByNumber(member.substring(dot + 1));
            if (last != null) {
                number = member.substring(0, dot);
                range = last;
            }
        }
        map.put("number", number);
        map.put(RANGENAME, range.getName());
        // The range number is written only when it differs from VALUE_10, except in analysis,
        // where it is always written; formula use of plain "A1" leaves range empty.
        if (range != RangeEnum.VALUE_10 || analysis) {
            map.put(RANGE, range.getNumber());
        }
        // The lookup uses the number without its range suffix; when nothing is found the number
        // also serves as the name, and id and label are left out.
        DynamicObject row = findMember(modelNumber, dimNumber, number);
        map.put("name", row == null ? number : row.getString("name"));
        if (analysis && row != null) {
            map.put("id", String.valueOf(row.getLong("id")));
            map.put("label", number + " " + row.getString("name"));
        }
    }

    /**
     * 合并/报表体系（bcm_model 编码）某维度（bcm_dimension 编码）下编码为 number 的成员
     */
    private static DynamicObject findMember(String modelNumber, String dimNumber, String number) {
        // Each call makes up to three queries (model, dimension, member) and keeps nothing between
        // calls.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (model == null) {
            return null;
        }
        QFilter dimFilter = new QFilter("model", "=", model.getLong("id")).and(new QFilter("number", "=", dimNumber));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{dimFilter});
        // A dimension with no membermodel entity name cannot be searched, so null is returned and
        // the caller falls back to the number.
        if (dim == null || Objects.toString(dim.getString("membermodel"), "").isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("dimension", "=", dim.getLong("id")).and(new QFilter("number", "=", number));
        // The member entity name comes from the dimension row, so different dimensions may keep
        // their members in different entities.
        return QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name", new QFilter[]{filter});
    }

    /**
     * 表达式中各项所用的维度简称（按出现顺序，不重复）；全局变量 $编码$ 按其缺省值展开
     */
    public static List<String> getExpressionDimList(String expression, Long modelId, Long chapterId) {
        List<String> dims = new ArrayList<>();
        if (expression == null) {
            return dims;
        }
        for (String item : expression.split(",")) {
            String text = item.trim();
            // A variable item is replaced by its defaultvalue for this model, which is itself
            // split on commas; a variable that is not found adds nothing.
            if (text.length() > 2 && text.startsWith("$") && text.endsWith("$")) {
                DynamicObject variable = QueryServiceHelper.queryOne("fidm_disc_variable", "defaultvalue",
                        new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", text.substring(1, text.length() - 1))});
                if (variable != null) {
                    addDims(dims, variable.getString("defaultvalue"));
                }
            } else {
                addDims(dims, text);
            }
        }
        return dims;
    }

    private static void addDims(List<String> dims, String text) {
        if (text == null) {
            return;
        }
        for (String item : text.split(",")) {
            String[] parts = splitDimAndMemb(item);
            // Only well-formed items count, and the contains check keeps first-seen order with no
            // repeats.
            if (parts.length == 2 && !dims.contains(parts[0])) {
                dims.add(parts[0]);
            }
        }
    }

    /**
     * 表达式中的维度简称须为来源体系的维度
     */
    public static void checkExpression(Long dmModelId, Long datasetId) {
        // Only the stored expression of the dataset's fetch row is checked, against bcm_dimension
        // rows of its datasrcid; a missing fetch row or a null expression returns without error.
        DynamicObject single = QueryServiceHelper.queryOne("fidm_dataset_single", "datasrcid,expression",
                new QFilter[]{new QFilter("dataset", "=", datasetId)});
        if (single == null || single.getString("expression") == null) {
            return;
        }
        for (String item : single.getString("expression").split(",")) {
            // Items without a usable dot, such as $V$, are skipped; each well-formed item costs
            // one exists query.
            String[] parts = splitDimAndMemb(item);
            if (parts.length == 2 && !QueryServiceHelper.exists("bcm_dimension", new QFilter[]{
                    new QFilter("model", "=", single.getLong("datasrcid")), new QFilter("shortnumber", "=", parts[0])})) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据集表达式中的维度“%s”不存在。",
                        "DatasetExpressionHelper_0", "epm-far-business"), parts[0]));
            }
        }
    }

    /**
     * 表达式中的变量 $编码$ 换为其缺省值；varNumToDefault 中没有的变量按体系中的变量缺省值替换，都没有时报错
     */
    public static String getReplacedVar(String expression, long modelId, Map<String, Object> varNumToDefault,
            boolean checkExist, boolean showTips, Long chapterId) {
        if (expression == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String item : expression.split(",")) {
            String text = item.trim();
            if (text.length() > 2 && text.startsWith("$") && text.endsWith("$")) {
                String number = text.substring(1, text.length() - 1);
                // Values supplied by the caller come first; the database defaultvalue is read only
                // when the map is null, lacks the number or maps it to null.
                Object value = varNumToDefault == null ? null : varNumToDefault.get(number);
                if (value == null) {
                    DynamicObject variable = QueryServiceHelper.queryOne("fidm_disc_variable", "defaultvalue",
                            new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
                    value = variable == null ? null : variable.getString("defaultvalue");
                }
                // With checkExist false, an unresolved variable is kept as its literal $number$
                // text.
                if (value == null && checkExist) {
                    throw new KDBizException(String.format(ResManager.loadKDString("变量“%s”不存在。",
                            "DatasetExpressionHelper_1", "epm-far-business"), number));
                }
                text = value == null ? text : value.toString();
            }
            // Items are trimmed and rejoined with commas, so "A.x, $V$" with V defaulting to "B.y"
            // becomes "A.x,B.y".
            result.append(result.length() > 0 ? "," : "").append(text);
        }
        return result.toString();
    }
}
