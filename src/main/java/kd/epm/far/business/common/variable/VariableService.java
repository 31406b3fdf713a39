package kd.epm.far.business.common.variable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.common.variable.dto.Variable;
import kd.epm.far.business.common.variable.util.VariableCheckUtil;
import kd.epm.far.common.common.Pair;

/**
 * 全局变量（fidm_disc_variable）
 */
public class VariableService {

    private static final String ENTITY = "fidm_disc_variable";

    /**
     * 保存前校验：字段规则，以及编码在体系内唯一
     */
    public static ResultInfo checkSave(Long modelId, Variable variable) {
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,modeltype", new QFilter("id", "=", modelId).toArray());
        try {
            VariableCheckUtil.valid(variable, model);
        } catch (KDBizException e) {
            return ResultInfo.fail(e.getMessage());
        }
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", variable.getNumber())
                .and("id", "!=", variable.getId());
        if (QueryServiceHelper.exists(ENTITY, filter.toArray())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("编码“%s”已存在。", "VariableService_0", "epm-far-business"), variable.getNumber()));
        }
        return ResultInfo.success();
    }

    /**
     * 被数据集引用（fidm_dataset_variable）的全局变量：p1 为是否引用，p2 为提示
     */
    public static Pair<Boolean, String> isVariableUsed(Long id, String name) {
        DynamicObjectCollection rows = QueryServiceHelper.query("fidm_dataset_variable", "dataset.name",
                new QFilter("variable", "=", id).toArray());
        if (rows.isEmpty()) {
            return Pair.onePair(false, "");
        }
        return Pair.onePair(true, String.format(ResManager.loadKDString("全局变量“%1$s”已被数据集“%2$s”引用，不能删除。", "VariableService_1", "epm-far-business"),
                name, rows.get(0).getString("dataset.name")));
    }
}
