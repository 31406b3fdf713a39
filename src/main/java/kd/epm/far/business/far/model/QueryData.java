/*
 * Wraps a query configuration's parameter list; the list stays null until it is set.
 */
package kd.epm.far.business.far.model;

import java.util.List;

/**
 * 分析看板的查询配置（queryConfig）
 */
public class QueryData {

    private List<ParamData> dimList;

    public List<ParamData> getDimList() {
        return dimList;
    }

    public void setDimList(List<ParamData> dimList) {
        this.dimList = dimList;
    }
}
