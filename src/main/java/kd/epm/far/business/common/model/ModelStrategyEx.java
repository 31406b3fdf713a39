/*
 * Builds the adapters for one model id on demand; each getter creates fresh adapters, and the
 * member adapter is built on the dimension adapter. ModelAdapter.getModelInfo throws when no model
 * is found, so getDim guards an id of null or zero, while getDimensionF7 does not.
 */
package kd.epm.far.business.common.model;

import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.adapter.DimensionAdapter;
import kd.epm.far.business.common.model.adapter.DimensionF7Adapter;
import kd.epm.far.business.common.model.adapter.ModelAdapter;

/**
 * 体系的读取入口：体系本身、维度、维度成员、成员F7。
 * modelType 为空时按体系自身的类型，否则按指定类型（如数据集来源的类型）。
 */
public class ModelStrategyEx {

    private final Long id;
    private final String modelType;

    public ModelStrategyEx(Long id) {
        this(id, null);
    }

    public ModelStrategyEx(Long id, String modelType) {
        this.id = id;
        this.modelType = modelType;
    }

    public ModelAdapter getModel() {
        return new ModelAdapter(id, modelType);
    }

    public DimensionAdapter getDim() {
        if (id == null || id == 0L) {
            // 尚未选体系时没有维度
            kd.epm.far.business.common.model.dto.ModelInfo none = new kd.epm.far.business.common.model.dto.ModelInfo();
            // Model id 0 makes the later dimension queries filter on model 0, so the list comes
            // back empty without a model lookup.
            none.setModelId(0L);
            none.setModelType(modelType);
            return new DimensionAdapter(none);
        }
        return new DimensionAdapter(getModel().getModelInfo());
    }

    public DimMemberAdapter getDimMember() {
        return new DimMemberAdapter(getDim());
    }

    public DimensionF7Adapter getDimensionF7() {
        return new DimensionF7Adapter(getModel().getModelInfo());
    }
}
