/*
 * Gives model numbers, through BCMMemberReader, and the dimensions of a consolidation model,
 * copying each bcm_dimension row into a Dimension DTO.
 */
package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.Dimension;

/**
 * 合并系统的模型与维度
 */
public class BCMDimensionHelper {

    /**
     * 模型编码（合并模型，没有时为同 id 的体系）
     */
    public static String findModelNumberById(Long modelId) {
        return BCMMemberReader.findModelNumberById(modelId);
    }

    /**
     * 合并模型的维度，按 dseq 排序
     */
    public static List<Dimension> getDimensions(Long modelId) {
        List<Dimension> list = new ArrayList<>();
        // Only the model filter applies, so a model with no dimensions gives an empty list; rows
        // come back in ascending dseq.
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel,dseq",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            Dimension dim = new Dimension();
            dim.setId(row.getLong("id"));
            dim.setNumber(row.getString("number"));
            dim.setName(row.getString("name"));
            dim.setShortNumber(row.getString("shortnumber"));
            // The membermodel column names the entity that holds this dimension's members, which
            // BCMMemberHelper queries for member rows.
            dim.setMemberEntity(row.getString("membermodel"));
            dim.setDseq(row.getInt("dseq"));
            list.add(dim);
        }
        return list;
    }
}
