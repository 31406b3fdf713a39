/*
 * Static helpers for the SourceEntity pseudo-dimension (short number SE) that dataset expressions
 * use alongside the model's own dimensions. They build its two dimension descriptors with one
 * fixed id and its tree node. They also build its default member rows and the member string for
 * the expression box. They check dataset JSON for references to it. No state is kept; each method
 * works only on its arguments and fixed values.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

public class SEUtils {
    /**
     * Fixed id shared by both descriptor builders, so SE tree nodes and SE dimension entries carry
     * the same id.
     */
    public final static Long SE_ID = 3141592653589L;
    /**
     * 构建 SesourceEntity 树型成员初始数据
     *
     * @return 树节点
     */
    public static List<TreeNode> getSETreeNodes(TreeNode root) {
        DimInfo dimensionInfo = getSEDimInfo();
        // Builds nodes under root from an empty member collection. Only the first returned node
        // gets a new parent; an empty result is returned as is.
        List<TreeNode> se = DataSetDisplayUtil.createDimensionNode(dimensionInfo, new DynamicObjectCollection(), root, false);
        if (se.size() > 0) {
            TreeNode treeNode = se.get(0);
            // 父节点调整为  SE  方便后续条件筛选
            treeNode.setParentid("SE");
        }
        return se;
    }

    /**
     * 表达式是否含组织维度
     */
    public static boolean hasOrg(String data) {
        // Null, empty and whitespace-only input return false without parsing.
        if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if (datasetDataVo != null) {
                // 指定成员
                if (datasetDataVo.getSourceEntityVo() != null) {
                    return true;
                }
                // 模糊查询
                List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
                if (columns != null && !columns.isEmpty()) {
                    // In a fuzzy query, any column whose source is SourceEntity counts as a
                    // reference to the SE dimension.
                    List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 表达式是否包含组织维度
     */
    public static boolean hasOrgDim(String data) {
        // Unlike hasOrg, only a specified SourceEntity member counts here. A fuzzy query with only
        // SourceEntity columns returns false.
        if (!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            if (datasetDataVo != null) {
                if (datasetDataVo.getSourceEntityVo() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建组织默认值
     */
    public static List<Map<String, String>> buildInitData(List<DimMemberInfo> dims) {
        List<Map<String, String>> nima = new ArrayList<>(12);

        // Each member becomes one row with id, number, name, range fields and dimension SE. A null
        // or empty list instead gives a single $Cur current-member row with empty range fields and
        // no id or dimension key.
        if (dims != null && !dims.isEmpty()) {
            for (DimMemberInfo dim : dims) {
                Map<String, String> ms = new HashMap<>(12);
                ms.put("id", String.valueOf(dim.getId()));
                ms.put("number", dim.getNumber());
                ms.put("shortNumber", "SE");
                ms.put("dimnumber", "SourceEntity");
                ms.put("name", dim.getName());
                // The range value is looked up in RangeEnum twice: once for its number and once
                // for its name.
                ms.put("range", RangeEnum.getRangeByVal(dim.getRange()).getNumber());
                ms.put("rangename", RangeEnum.getRangeByVal(dim.getRange()).getName());
                ms.put("dimension", "SE");
                nima.add(ms);
            }
            return nima;
        }
        Map<String, String> ms = new HashMap<>(12);
        ms.put("number", "$Cur");
        ms.put("shortNumber", "SE");
        ms.put("dimnumber", "SourceEntity");
        ms.put("name", ResManager.loadKDString("当前成员", "SourceEntity_Member", "epm-far-business", new Object[0]));
        ms.put("range", "");
        ms.put("rangename", "");
        nima.add(ms);
        return nima;
    }

    public static DimInfo getSEDimInfo() {
        DimInfo dimensionInfo = new DimInfo();
        dimensionInfo.setId(SE_ID);
        dimensionInfo.setDimId(String.valueOf(SE_ID));
        dimensionInfo.setName(ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business", new Object[0]));
        dimensionInfo.setNumber("SourceEntity");
        dimensionInfo.setShortNumber("SE");
        dimensionInfo.setMemberModel("SE");
        return dimensionInfo;
    }

    public static DimensionInfo getSEDimensionInfo() {
        DimensionInfo dimensionInfo = new DimensionInfo();
        dimensionInfo.setId(SE_ID);
        dimensionInfo.setName(ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business", new Object[0]));
        dimensionInfo.setNumber("SourceEntity");
        dimensionInfo.setShortNumber("SE");
        dimensionInfo.setEntityName("Entity");
        return dimensionInfo;
    }

    /**
     * 拼装 返回给表达式框的成员字符串
     */
    public static String getSEMsByPop(List<DimMemberInfo> dims) {
        // Joins member numbers with commas and adds "." plus the RangeEnum number unless the range
        // is 0 or 10. Example: A with range 0 and B with another range give "A,B.x", where x is
        // that range's number. A null or empty list gives $Cur.
        if (dims != null && !dims.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dims.size(); i++) {
                DimMemberInfo dim = dims.get(i);
                String number = dim.getNumber();
                sb.append(number);
                int range = dim.getRange();
                if (range != 0 && range != 10) {
                    sb.append(".").append(RangeEnum.getRangeByVal(range).getNumber());
                }
                if (i != dims.size() - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }
        return "$Cur";
    }
}
