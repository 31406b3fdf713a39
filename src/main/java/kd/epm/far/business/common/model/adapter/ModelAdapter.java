/*
 * Reads a disclosure model from fidm_model into ModelInfo and checks whether it can be used. When
 * no fidm_model row exists, the instance getModelInfo falls back to the source model through
 * ModelStrategy, then lets a requested type override the stored one. The static getModelInfo and
 * checkModel read fidm_model only.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ResultInfo;

/**
 * 体系（fidm_model）读取与可用性校验。体系的 id 与其来源模型（bcm_model / epm_model）的 id 相同，
 * 因而按来源模型 id 建的策略在没有体系记录时读来源模型本身。
 */
public class ModelAdapter {

    private static final String FIELDS = "id,number,name,modeltype,status,model.id";

    private final Long id;
    private final String modelType;

    public ModelAdapter(Long id, String modelType) {
        this.id = id;
        this.modelType = modelType;
    }

    /**
     * 体系信息；不存在时返回 null，throwIfMissing 为 true 时抛出异常
     */
    public static ModelInfo getModelInfo(Long id, boolean throwIfMissing) {
        // With throwIfMissing false, a null or zero id also gives null.
        ModelInfo info = loadDiscModel(id);
        if (info == null && throwIfMissing) {
            throw new KDBizException(getNotExistMessage());
        }
        return info;
    }

    public ModelInfo getModelInfo() {
        ModelInfo info = loadDiscModel(id);
        if (info == null) {
            // In the fallback, the id is looked up as a source model of modelType, or of CM when
            // modelType is null or unknown.
            info = loadSourceModel(id, modelType);
        }
        if (info == null) {
            throw new KDBizException(getNotExistMessage());
        }
        // 指定的类型（如按数据集来源取数）优先于体系自身的类型
        if (modelType != null && !modelType.isEmpty()) {
            info.setModelType(modelType);
        }
        return info;
    }

    /**
     * 体系存在、已启用且来源模型仍在时可用
     */
    public ResultInfo checkModel() {
        ModelInfo info = loadDiscModel(id);
        if (info == null) {
            return ResultInfo.fail(getNotExistMessage());
        }
        // Status "0" marks a disabled model; any other value, null included, passes this check.
        if ("0".equals(info.getStatus())) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("体系“%s”已禁用。", "ModelAdapter_1", "epm-far-business"), info.getName()));
        }
        DisModelTypeEnum type = DisModelTypeEnum.getEnumByType(info.getModelType());
        // modelId is never zero after loadDiscModel, because a zero source id is replaced by the
        // model's own id; for model 12 with no source, the source lookup runs for id 12.
        if (info.getModelId() != null && info.getModelId() != 0L
                && ModelStrategy.getStrategy(type).getModel(info.getModelId()) == null) {
            return ResultInfo.fail(String.format(ResManager.loadKDString("体系“%s”的来源模型不存在。", "ModelAdapter_2", "epm-far-business"), info.getName()));
        }
        return ResultInfo.success();
    }

    private static ModelInfo loadDiscModel(Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (model == null) {
            return null;
        }
        ModelInfo info = new ModelInfo();
        info.setId(model.getLong("id"));
        info.setNumber(model.getString("number"));
        info.setName(model.getString("name"));
        info.setModelType(model.getString("modeltype"));
        info.setStatus(model.getString("status"));
        // When the source id is 0, the model's own id is used instead, which keeps the rule that a
        // disclosure model shares its source model's id.
        long sourceId = model.getLong("model.id");
        info.setModelId(sourceId == 0L ? info.getId() : sourceId);
        return info;
    }

    private static ModelInfo loadSourceModel(Long id, String modelType) {
        if (id == null || id == 0L) {
            return null;
        }
        DisModelTypeEnum type = DisModelTypeEnum.getEnumByType(modelType);
        // An unknown type falls back to the CM strategy, and the stored type is set the same way,
        // so the two agree.
        DynamicObject source = ModelStrategy.getStrategy(Objects.isNull(type) ? DisModelTypeEnum.CM : type).getModel(id);
        if (source == null) {
            return null;
        }
        // Status is not filled in for a source model.
        ModelInfo info = new ModelInfo();
        info.setId(source.getLong("id"));
        info.setModelId(source.getLong("id"));
        // 来源模型的显示编码为 shownumber（体系向导也以它为体系编码）
        info.setNumber(source.getString("shownumber"));
        info.setName(source.getString("name"));
        info.setModelType(Objects.isNull(type) ? DisModelTypeEnum.CM.getType() : type.getType());
        return info;
    }

    /**
     * The text comes from resource key ModelAdapter_0 in epm-far-business and is looked up per
     * locale.
     */
    private static String getNotExistMessage() {
        return ResManager.loadKDString("体系不存在。", "ModelAdapter_0", "epm-far-business");
    }
}
