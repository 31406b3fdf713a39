/*
 * Looks up consolidation model numbers, single members with a leaf flag, and a dimension
 * short-number map. Member lookup goes through MemberReader and converts its result into a
 * BCMMemberTreeNode, with NotFoundTreeNode marking a miss.
 */
package kd.epm.far.business.bcm.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.common.common.cache.IDNumberTreeNode;
import kd.epm.far.common.common.cache.MemberReader;

/**
 * 合并模型数据的读取
 */
public class BCMMemberReader {

    /**
     * 模型编码：合并模型（bcm_model）的编码，不是合并模型时取体系（fidm_model）的编码；都没有时为 null
     */
    public static String findModelNumberById(long modelId) {
        QFilter[] filters = {new QFilter("id", "=", modelId)};
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number", filters);
        // The same id filter is tried on fidm_model when no bcm_model row exists.
        if (model == null) {
            model = QueryServiceHelper.queryOne("fidm_model", "id,number", filters);
        }
        return model == null ? null : model.getString("number");
    }

    /**
     * 成员及是否明细成员（没有下级）；找不到时为 NotFoundTreeNode
     */
    public static BCMMemberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumberEx(modelNumber, dimNumber, memberNumber);
        // A null result from MemberReader becomes the shared sentinel, so this method does not
        // return null.
        if (node == null) {
            return BCMMemberTreeNode.NotFoundTreeNode;
        }
        // Leaf means the node's children list is empty.
        return new BCMMemberTreeNode(node.getId(), node.getNumber(), node.getName(), node.getChildren().isEmpty());
    }

    /**
     * 模型（编码）的维度：简称 -> 编码
     */
    public static java.util.Map<String, String> getDimensionShortNumber2NumberMap(String modelNumber) {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        // Dimensions in dseq order; if two share a short number, the later one's number overwrites
        // the earlier.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter[]{new QFilter("model.number", "=", modelNumber)}, "dseq")) {
            map.put(dim.getString("shortnumber"), dim.getString("number"));
        }
        return map;
    }
}
