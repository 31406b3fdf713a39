/*
 * Holds one filter condition on a dataset: how it links to the previous condition, which dimension
 * or column it tests, the operator, and the member or literal value it compares against.
 */
package kd.epm.far.business.common.dataset.filter.dto;

import java.io.Serializable;

/**
 * 数据集的一个筛选条件：连接方式（and/or）、筛选字段（维度编码或列编码）、筛选方式、成员与值
 */
public class DatasetFilterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When the filter text is built, a null link prints as "and", and the first item's link is
     * never printed.
     */
    private String link;
    private Long dimensionId;
    private String dimensionNumber;
    private String condition;
    /**
     * A dimension member, picked by id and number, is the alternative to a literal value; the
     * display text shows memberNumber whenever it is non-empty and falls back to value otherwise.
     */
    private Long memberId;
    private String memberNumber;
    private String value;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
