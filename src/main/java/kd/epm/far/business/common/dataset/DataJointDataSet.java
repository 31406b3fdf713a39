/*
 * Linkage query entry point. It hands the dataset id and event arguments to FarDataSet with no
 * handler and no fill map, so no linkage members are substituted and no extra name columns are
 * written.
 */
package kd.epm.far.business.common.dataset;

import com.alibaba.fastjson.JSONObject;

/**
 * 分析组件联动查询的数据集取数：维度成员取自组件事件参数（item.dataset.dimParams）
 */
public class DataJointDataSet {

    private final Long datasetId;
    private final JSONObject eventArgs;

    public DataJointDataSet(Long datasetId, JSONObject eventArgs) {
        this.datasetId = datasetId;
        this.eventArgs = eventArgs;
    }

    public Object getResult() {
        return new FarDataSet(datasetId, eventArgs).getResult(null, null);
    }
}
