/*
 * Validates a dataset's dimension expression and lists the dimensions referenced by an extends
 * model. Both public dimension getters go through extendsDims, which loads bcm_extendsmodel and
 * walks its dimentry rows in order. valid splits each expression item with
 * DatasetExpressionHelper.splitDimAndMemb and throws KDBizException at the first malformed item or
 * repeated dimension, and, for types other than "1", at the first group-by field missing from the
 * expression.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;

/**
 * 数据集的校验与拓展模型（bcm_extendsmodel，维度在分录 dimentry 中）的维度
 */
public class DatasetCheckUtil {

    /**
     * 拓展模型引用的全部维度简称；模型不存在时为空
     */
    public static Set<String> getExtendsDims(Long extendsModelId) {
        return extendsDims(extendsModelId, false);
    }

    /**
     * 拓展模型引用的维度中除系统维度（组织、年、期间等预置维度）外的维度简称
     */
    public static Set<String> getOtherExtendsDims(Long extendsModelId) {
        return extendsDims(extendsModelId, true);
    }

    /**
     * Returns a LinkedHashSet so shortnumbers keep dimentry order; a null or 0 id returns the
     * empty set before any load is made.
     */
    private static Set<String> extendsDims(Long extendsModelId, boolean skipSystem) {
        Set<String> dims = new LinkedHashSet<>();
        if (extendsModelId == null || extendsModelId == 0L) {
            return dims;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendsModelId, "bcm_extendsmodel");
        if (model == null) {
            return dims;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimentry")) {
            DynamicObject dim = row.getDynamicObject("dimension");
            // Rows with no dimension are skipped, and with skipSystem so are dimensions flagged
            // issysdimension; repeated shortnumbers collapse into one set entry.
            if (dim == null || (skipSystem && dim.getBoolean("issysdimension"))) {
                continue;
            }
            dims.add(dim.getString("shortnumber"));
        }
        return dims;
    }

    /**
     * 维度组合的校验：每项须为“维度简称.成员”或全局变量 $编码$，同一维度不能出现两次；
     * 多行数据集的分组字段不在维度组合中时只提示（错误码 tips）
     */
    public static void valid(DatasetDto dto, boolean showExtends) {
        // 集成元数据数据集没有维度组合（列在取数设置 data 中），分组字段为列编码
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dto.getDataSrcType())) {
            return;
        }
        Set<String> dims = new HashSet<>();
        // An empty item between two commas, as in "A.x,,B.y", reaches splitDimAndMemb as "" and
        // fails the format check; String.split drops trailing empty items.
        for (String item : dto.getExpression().split(",")) {
            String text = item.trim();
            // A variable item such as $V$ adds no dimension, so a group-by field that only a
            // variable would supply is reported as missing; "$$" is too short and fails as
            // malformed.
            if (text.length() > 2 && text.startsWith("$") && text.endsWith("$")) {
                continue;
            }
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(text);
            if (parts.length != 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度组合“%s”格式不正确，应为“维度简称.成员”。",
                        "DatasetCheckUtil_0", "epm-far-business"), text));
            }
            // Set.add returns false on the second occurrence, so "Entity.A,Entity.B" fails on
            // Entity.
            if (!dims.add(parts[0])) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”在维度组合中重复。",
                        "DatasetCheckUtil_1", "epm-far-business"), parts[0]));
            }
        }
        String groupBy = dto.getGroupBy();
        // Group-by entries are not trimmed, so each must equal a dimension shortnumber exactly;
        // empty entries are ignored.
        if (!"1".equals(dto.getType()) && groupBy != null) {
            for (String group : groupBy.split(",")) {
                if (!group.isEmpty() && !dims.contains(group)) {
                    // Unlike the two checks above, this one is raised with the error code tips.
                    throw new KDBizException(new ErrorCode("tips", String.format(ResManager.loadKDString(
                            "分组字段“%s”不在维度组合中。", "DatasetCheckUtil_2", "epm-far-business"), group)));
                }
            }
        }
    }
}
