/*
 * Resolves the default member for a dimension of a disclosure model. getDefaultValue loads the
 * model's stored rows for a dataset from far_default_dim_value and, when none has the dimension
 * number, asks the model type's strategy for the source model's default. A stored row also
 * supplies the member id, range members parsed from JSON, the modifier name and the modify time.
 * buildVo maps a list row in the same way, and buildDfCursExpression turns range members into
 * display text.
 */
package kd.epm.far.business.far;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.model.DimDefaultValueVo;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * 维度默认值（far_default_dim_value：体系、数据集、维度编码 number 各一行）。
 * 没有设置的维度取来源系统的默认成员。
 */
public class DimDefaultValueHelper {

    private static final String ENTITY = "far_default_dim_value";

    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum type) {
        return getDefaultValue(shortNumber, modelId, type, "");
    }

    public static DimDefaultValueVo getDefaultValue(String shortNumber, Long modelId, DisModelTypeEnum type, String dataset) {
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setNumber(shortNumber);
        DynamicObject row = null;
        // All rows of the model and dataset are scanned; the loop does not break, so if several
        // rows share the number the last one in id order wins.
        for (DynamicObject value : getDimDefaultValues(modelId, dataset)) {
            if (value.getString("number").equals(shortNumber)) {
                row = value;
            }
        }
        if (row == null) {
            // Fallback path: ModelStrategyEx gives the source model id, and the strategy for the
            // type returns its default; memberId, range members and modifier stay unset.
            Long sourceModelId = new ModelStrategyEx(modelId, type.getType()).getModel().getModelInfo().getModelId();
            vo.setDefaultValue(ModelStrategy.getStrategy(type).getDimDefaultValue(sourceModelId, shortNumber));
            return vo;
        }
        vo.setDefaultValue(row.getString("defaultvalue"));
        long memberId = row.getLong("memberid");
        // A stored memberid of 0 means no member and is exposed as null.
        vo.setMemberId(memberId == 0L ? null : memberId);
        // defaultcurs holds JSON text; a blank value gives an empty list.
        vo.setDefaultCurs(parseCurs(row.getString("defaultcurs")));
        DynamicObject modifior = row.getDynamicObject("modifior");
        // A row without a modifier gives a null modifier name.
        vo.setModifiorName(modifior == null ? null : modifior.getString("name"));
        vo.setModifyTime(row.getDate("modifytime"));
        return vo;
    }

    /**
     * 预算体系的维度行（epm_dimension）取默认值
     */
    public static DimDefaultValueVo getEbDefaultValue(DynamicObject dim, Long modelId, DisModelTypeEnum type, String dataset) {
        return getDefaultValue(dim.getString("shortNumber"), modelId, type, dataset);
    }

    /**
     * 体系在数据集下已设置的默认值行
     */
    public static List<DynamicObject> getDimDefaultValues(Long modelId, String dataset) {
        // A null dataset is matched as "", so null and empty select the same rows.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dataset", "=", dataset == null ? "" : dataset));
        // Wrapped in an ArrayList so callers may add or remove entries; rows are ordered by id.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY,
                "id,number,defaultvalue,defaultcurs,memberid,model,dataset,modifior,modifytime", new QFilter[]{filter}, "id")));
    }

    /**
     * 维度默认值列表的一行转为默认值
     *
     * @param withCurs 为 true 时带上行中的范围默认成员（JSON）
     */
    public static DimDefaultValueVo buildVo(DynamicObject row, String curs, boolean withCurs) {
        // Expects a row carrying dimid, number, name, membermodel, defaultvalue and memberid;
        // range members come from the curs argument, not from the row.
        DimDefaultValueVo vo = new DimDefaultValueVo();
        vo.setDimId(row.getLong("dimid"));
        vo.setNumber(row.getString("number"));
        vo.setName(row.getString("name"));
        vo.setEntityName(row.getString("membermodel"));
        vo.setDefaultValue(row.getString("defaultvalue"));
        long memberId = row.getLong("memberid");
        vo.setMemberId(memberId == 0L ? null : memberId);
        // When withCurs is false, defaultCurs keeps whatever a new DimDefaultValueVo starts with.
        if (withCurs) {
            vo.setDefaultCurs(parseCurs(curs));
        }
        return vo;
    }

    /**
     * 范围默认成员的显示：成员本身为编码，其他范围为“编码.范围”，逗号分隔
     */
    public static String buildDfCursExpression(List<DimMemberInfo> curs) {
        StringJoiner joiner = new StringJoiner(",");
        for (DimMemberInfo member : curs) {
            // Members without a number are left out of the text entirely.
            if (member.getNumber() == null) {
                continue;
            }
            RangeEnum range = RangeEnum.getRangeByVal(member.getRange());
            // An unknown range, VALUE_10 and VALUE_0 all print the bare number; any other range
            // appends its own number after a dot, e.g. members A and B give "A,B.<range number>".
            if (range == null || range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_0) {
                joiner.add(member.getNumber());
            } else {
                joiner.add(member.getNumber() + "." + range.getNumber());
            }
        }
        // An empty member list yields an empty string.
        return joiner.toString();
    }

    private static List<DimMemberInfo> parseCurs(String curs) {
        if (curs == null || curs.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<DimMemberInfo> list = JSON.parseArray(curs, DimMemberInfo.class);
        // A null parse result becomes an empty list, so callers never get null.
        return list == null ? new ArrayList<>() : list;
    }
}
