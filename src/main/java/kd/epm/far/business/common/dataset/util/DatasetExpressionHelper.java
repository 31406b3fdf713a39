package kd.epm.far.business.common.dataset.util;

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

    public static final String RANGE = "range";
    public static final String RANGENAME = "rangename";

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
        boolean analysis = ExpressoinPurpose.DIMANALYSIS.toString().equals(purpose);
        map.put("shortNumber", shortNumber);
        map.put("dimnumber", dimNumber);
        map.put(RANGE, "");
        map.put(RANGENAME, "");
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
        if (range != RangeEnum.VALUE_10 || analysis) {
            map.put(RANGE, range.getNumber());
        }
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
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (model == null) {
            return null;
        }
        QFilter dimFilter = new QFilter("model", "=", model.getLong("id")).and(new QFilter("number", "=", dimNumber));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{dimFilter});
        if (dim == null || Objects.toString(dim.getString("membermodel"), "").isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("dimension", "=", dim.getLong("id")).and(new QFilter("number", "=", number));
        return QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name", new QFilter[]{filter});
    }
}
