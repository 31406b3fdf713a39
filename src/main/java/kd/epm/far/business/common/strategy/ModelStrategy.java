package kd.epm.far.business.common.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

/**
 * 按体系类型取来源模型的策略
 */
public class ModelStrategy implements IModel {

    private final String modelEntity;

    private ModelStrategy(String modelEntity) {
        this.modelEntity = modelEntity;
    }

    public static IModel getStrategy(DisModelTypeEnum type) {
        // 预算体系来自 epm_model，其他（合并、报表）来自 bcm_model
        if (type == DisModelTypeEnum.EB) {
            return new ModelStrategy(DisModelTypeEnum.EB.getSourceEntity());
        }
        return new ModelStrategy(DisModelTypeEnum.CM.getSourceEntity());
    }

    @Override
    public String getModelEntity() {
        return modelEntity;
    }

    @Override
    public DynamicObject getModel(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(modelId, modelEntity);
    }

    /**
     * 来源系统的维度成员以维度编码为根，该维度的根成员即默认成员；没有该维度时为 null
     */
    @Override
    public String getDimDefaultValue(String shortNumber) {
        String dimensionEntity = DisModelTypeEnum.EB.getSourceEntity().equals(modelEntity) ? "epm_dimension" : "bcm_dimension";
        DynamicObject dim = QueryServiceHelper.queryOne(dimensionEntity, "number",
                new QFilter[]{new QFilter("shortnumber", "=", shortNumber)});
        return dim == null ? null : dim.getString("number");
    }
}
