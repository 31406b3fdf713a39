/*
 * Resolves the dimensions of a budget model: either one dimension of a dataset, or a map of
 * dimension rows keyed by id. Both methods build on EbServiceHelper.getDatasetDims;
 * getBudgetDyoByModelId instead takes every epm_dimension row of the model when no specific
 * dataset is named.
 */
package kd.epm.far.business.eb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算体系数据集的维度
 */
public class EBDimensionHelper {

    /**
     * 体系数据集中 id 为 dimId 的维度（id、number、name、shortnumber、membermodel），不在数据集中时为 null
     */
    public static DynamicObject getEbDimInfoByModelIdAndDimId(Long modelId, Long dimId, String datasetNumber) {
        // Linear scan over the dataset's dimensions; a null dimId or an unknown model or dataset
        // gives null. These rows carry the column as shortnumber, unlike the alias used below.
        for (DynamicObject dim : EbServiceHelper.getDatasetDims(modelId, datasetNumber)) {
            if (Objects.equals(dim.getLong("id"), dimId)) {
                return dim;
            }
        }
        return null;
    }

    /**
     * 预算体系的维度（id、shortNumber、name、membermodel、dseq），按 id；
     * 数据集为空或 default 时是体系的全部维度，否则是数据集的维度；shortNumber 不为空时只取该维度
     */
    public static Map<Long, DynamicObject> getBudgetDyoByModelId(Long modelId, String datasetNumber, String shortNumber) {
        List<Object> ids = new ArrayList<>();
        // Example: "default", null or empty takes all of the model's dimensions; "DS1" takes only
        // those listed in that dataset.
        if (datasetNumber == null || datasetNumber.isEmpty() || "default".equals(datasetNumber)) {
            QueryServiceHelper.query("epm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId)})
                    .forEach(dim -> ids.add(dim.get("id")));
        } else {
            EbServiceHelper.getDatasetDims(modelId, datasetNumber).forEach(dim -> ids.add(dim.get("id")));
        }
        QFilter filter = new QFilter("id", "in", ids);
        // A non-empty shortNumber narrows the map to the matching dimension.
        if (shortNumber != null && !shortNumber.isEmpty()) {
            filter.and(new QFilter("shortnumber", "=", shortNumber));
        }
        Map<Long, DynamicObject> dims = new LinkedHashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber shortNumber,membermodel,dseq", new QFilter[]{filter}, "dseq")) {
            dims.put(dim.getLong("id"), dim);
        }
        return dims;
    }
}
