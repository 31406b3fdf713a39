/*
 * Carries the result of splitting a report into slices. Unlike the other beans here, it is not
 * Serializable, and every field is null until set.
 */
package kd.epm.far.business.bcm.dto;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * 报表切片的维度：页码维度（JSON 的维度编码列表）、切片维度编码，以及每个切片组合的成员（按维度顺序以 # 连接）
 */
public class ReportDimResult {
    private String pageDim;
    /**
     * A LinkedHashSet keeps the dimension codes unique and in insertion order.
     */
    private LinkedHashSet<String> dimKeys;
    private List<String> dimValues;

    public String getPageDim() {
        return pageDim;
    }

    public void setPageDim(String pageDim) {
        this.pageDim = pageDim;
    }

    public LinkedHashSet<String> getDimKeys() {
        return dimKeys;
    }

    public void setDimKeys(LinkedHashSet<String> dimKeys) {
        this.dimKeys = dimKeys;
    }

    public List<String> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<String> dimValues) {
        this.dimValues = dimValues;
    }
}
