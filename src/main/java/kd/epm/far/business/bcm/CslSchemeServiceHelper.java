/*
 * Reads a model's formula schemes from fidm_cslscheme, optionally only those changed since a
 * cutoff, into CslScheme DTOs sorted by number.
 */
package kd.epm.far.business.bcm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.CslScheme;

/**
 * 合并模型的公式方案（fidm_cslscheme）
 */
public class CslSchemeServiceHelper {

    /**
     * 模型中 modifyTime 之后修改的方案（modifyTime 为空时全部）
     */
    public static List<CslScheme> getCslSchemes(Long modelId, Date modifyTime) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (modifyTime != null) {
            // The bound is inclusive, so a scheme stamped exactly at modifyTime is returned; with
            // no cutoff every scheme of the model comes back.
            filter.and("modifytime", ">=", modifyTime);
        }
        List<CslScheme> list = new ArrayList<>();
        // Rows are sorted by number only, so a child may come before its parent.
        for (DynamicObject row : QueryServiceHelper.query("fidm_cslscheme", "id,number,name,parent.id", filter.toArray(), "number")) {
            CslScheme scheme = new CslScheme();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent.id"));
            list.add(scheme);
        }
        return list;
    }
}
