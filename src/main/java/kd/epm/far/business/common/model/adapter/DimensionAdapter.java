/*
 * Loads the dimensions of one model, choosing the dimension entity from the model type, and maps
 * each row to a DimensionInfo whose entity name is the member entity. The list can be reused
 * within the current thread through ThreadCache, keyed by entity and model id. The other methods
 * filter that list by id and keep dseq order.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;

/**
 * 体系的维度：合并、报表体系取 bcm_dimension，预算体系取 epm_dimension，按 dseq 排序
 */
public class DimensionAdapter {

    private final ModelInfo modelInfo;

    public DimensionAdapter(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public List<DimensionInfo> getDimList() {
        return getDimList(true);
    }

    /**
     * @param fromCache true 时同一线程内复用已读的维度
     */
    @SuppressWarnings("unchecked")
    public List<DimensionInfo> getDimList(boolean fromCache) {
        if (!fromCache) {
            return loadDimList();
        }
        // The key includes the entity, so models with the same id but different types do not share
        // a cached list; for entity bcm_dimension and model 5 the key is
        // far_dimlist_bcm_dimension_5.
        String key = "far_dimlist_" + getDimensionEntity() + "_" + modelInfo.getModelId();
        // The cached list is copied into a new ArrayList, so callers can add or remove items
        // without changing what later callers in this thread get; the DimensionInfo objects
        // themselves are shared.
        return new ArrayList<>((List<DimensionInfo>) ThreadCache.get(key, this::loadDimList));
    }

    public String getDimensionEntity() {
        // Only type EB uses epm_dimension; any other type, null included, uses bcm_dimension.
        return DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType()) ? "epm_dimension" : "bcm_dimension";
    }

    private List<DimensionInfo> loadDimList() {
        QFilter filter = new QFilter("model", "=", modelInfo.getModelId());
        List<DimensionInfo> list = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query(getDimensionEntity(), "id,number,name,shortnumber,membermodel,dseq",
                new QFilter[]{filter}, "dseq")) {
            DimensionInfo info = new DimensionInfo();
            info.setId(dim.getLong("id"));
            info.setNumber(dim.getString("number"));
            info.setName(dim.getString("name"));
            info.setShortNumber(dim.getString("shortnumber"));
            info.setEntityName(dim.getString("membermodel"));
            info.setDseq(dim.getInt("dseq"));
            list.add(info);
        }
        return list;
    }

    /**
     * 维度实体（模板中记录维度时用）
     */
    public String getDimEntity() {
        return getDimensionEntity();
    }

    /**
     * 维度及可选成员：键为“id/编码/名称/成员实体”，值为限定的成员 id（空为不限）
     *
     * @param dimIds 只取这些维度（id 文本）；null 为全部
     */
    public Map<String, Set<Long>> getDimDataMap(List<String> dimIds) {
        Map<String, Set<Long>> map = new LinkedHashMap<>();
        for (DimensionInfo dim : getDimList()) {
            if (dimIds == null || dimIds.contains(String.valueOf(dim.getId()))) {
                // For id 7, number D1, name N and entity E the key is 7/D1/N/E, and every set
                // starts empty here.
                map.put(dim.getId() + "/" + dim.getNumber() + "/" + dim.getName() + "/" + dim.getEntityName(), new HashSet<>());
            }
        }
        return map;
    }

    /**
     * 这些 id（文本）的维度，按 dseq
     */
    public List<DimensionInfo> getDimDataByIds(List<String> dimIds) {
        List<DimensionInfo> list = new ArrayList<>();
        for (DimensionInfo dim : getDimList()) {
            // Ids are compared as text, dimIds must not be null, and the result follows dseq, not
            // the order of dimIds.
            if (dimIds.contains(String.valueOf(dim.getId()))) {
                list.add(dim);
            }
        }
        return list;
    }
}
