package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.List;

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
        String key = "far_dimlist_" + getDimensionEntity() + "_" + modelInfo.getModelId();
        return new ArrayList<>((List<DimensionInfo>) ThreadCache.get(key, this::loadDimList));
    }

    public String getDimensionEntity() {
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
}
