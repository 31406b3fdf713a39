/*
 * Gives access to source models and their dimensions, choosing the entities from the stored source
 * entity name. When it equals the EB source entity, dimensions come from epm_dimension and
 * permissions from epm_modelperm; otherwise from bcm_dimension and bcm_modelperm_manager. Each
 * instance keeps only that entity name, and every method works out the dimension or permission
 * entity from it on each call. Whether the current user may use a model comes from getUseModels,
 * which isAdmin and the static dataset check build on.
 */
package kd.epm.far.business.common.strategy;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * 按体系类型取来源模型的策略
 */
public class ModelStrategy implements IModel {

    private final String modelEntity;

    private ModelStrategy(String modelEntity) {
        this.modelEntity = modelEntity;
    }

    /**
     * Any type other than EB, including null, falls back to the CM source entity.
     */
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
        // Null and 0 both mean no model, so the cache load is skipped.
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
        return getDimDefaultValue(new QFilter("shortnumber", "=", shortNumber));
    }

    @Override
    public String getDimDefaultValue(Long modelId, String shortNumber) {
        return getDimDefaultValue(new QFilter("shortnumber", "=", shortNumber).and(new QFilter("model", "=", modelId)));
    }

    private String getDimDefaultValue(QFilter filter) {
        // Chosen by comparing the stored entity name, so a strategy built for EB reads
        // epm_dimension and any other reads bcm_dimension.
        String dimensionEntity = DisModelTypeEnum.EB.getSourceEntity().equals(modelEntity) ? "epm_dimension" : "bcm_dimension";
        DynamicObject dim = QueryServiceHelper.queryOne(dimensionEntity, "number", new QFilter[]{filter});
        return dim == null ? null : dim.getString("number");
    }

    /**
     * 来源系统中当前用户管理的模型：合并/报表模型按 bcm_modelperm_manager，预算模型按 epm_modelperm
     */
    @Override
    public List<DynamicObject> getUseModels() {
        boolean eb = DisModelTypeEnum.EB.getSourceEntity().equals(modelEntity);
        QFilter filter = MemberPermHelper.getModelPermFilter("id", eb ? "epm_modelperm" : "bcm_modelperm_manager",
                eb ? ApplicationTypeEnum.BGMD : ApplicationTypeEnum.CM);
        // Only models passing the MemberPermHelper filter for the matching app are returned,
        // ordered by number.
        return QueryServiceHelper.query(modelEntity, "id,number,name,shownumber", new QFilter[]{filter}, "number");
    }

    @Override
    public boolean isAdmin(Long modelId) {
        // Runs the full model query on every call; Objects.equals on the boxed ids means a null
        // modelId never matches.
        return getUseModels().stream().anyMatch(m -> Objects.equals(m.getLong("id"), modelId));
    }

    /**
     * 数据集取数的来源模型（合并、报表、预算体系）须为当前用户可用的模型，否则不能操作该数据集
     */
    public static void checkUseModels(Long datasetId, String type) {
        // Checks each source row of the dataset. Rows with id 0 or any source type other than the
        // three model types are skipped, and the first model the user cannot use throws
        // KDBizException and ends the loop.
        for (DynamicObject row : QueryServiceHelper.query("fidm_dataset_single", "datasrctype,datasrcid",
                new QFilter[]{new QFilter("dataset", "=", datasetId)})) {
            DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(row.getString("datasrctype"));
            long srcId = row.getLong("datasrcid");
            if (srcId == 0L || (srcType != DataSrcTypeEnum.MERGE_MODEL && srcType != DataSrcTypeEnum.RPT_MODEL
                    && srcType != DataSrcTypeEnum.EB_MODEL)) {
                continue;
            }
            // The strategy is picked per row from source type and id, so one dataset can mix
            // budget and consolidation sources.
            if (!getStrategy(DisModelTypeEnum.getModelType(srcType.getType(), srcId)).isAdmin(srcId)) {
                throw new KDBizException(ResManager.loadKDString("没有该数据集来源模型的权限，无法操作该数据集。",
                        "ModelStrategy_0", "epm-far-business"));
            }
        }
    }

    @Override
    public Long getDimId(long modelId, String dimNumber) {
        String dimensionEntity = DisModelTypeEnum.EB.getSourceEntity().equals(modelEntity) ? "epm_dimension" : "bcm_dimension";
        DynamicObject dim = QueryServiceHelper.queryOne(dimensionEntity, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        // Returns 0, not null, for a missing dimension.
        return dim == null ? 0L : dim.getLong("id");
    }

    @Override
    public java.util.Map<String, String> getDimensionNumber2nameMap(Long modelId, String extendsKey) {
        String dimensionEntity = DisModelTypeEnum.EB.getSourceEntity().equals(modelEntity) ? "epm_dimension" : "bcm_dimension";
        // Only a positive decimal string without a leading zero is taken as an extension model id,
        // for example "1024" but not "0", "-5" or "abc". Any other value, or an empty result,
        // keeps every dimension.
        java.util.Set<String> extendsDims = extendsKey != null && extendsKey.matches("[1-9]\\d*")
                ? kd.epm.far.business.common.dataset.util.DatasetCheckUtil.getExtendsDims(Long.valueOf(extendsKey)) : null;
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        // The LinkedHashMap keeps dimensions in dseq order; for example, number ENT with name
        // Entity is stored as "ENT;Entity" under its shortnumber.
        for (DynamicObject dim : QueryServiceHelper.query(dimensionEntity, "shortnumber,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (extendsDims == null || extendsDims.isEmpty() || extendsDims.contains(dim.getString("shortnumber"))) {
                map.put(dim.getString("shortnumber"), dim.getString("number") + ";" + dim.getString("name"));
            }
        }
        return map;
    }
}
