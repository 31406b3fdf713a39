/*
 * Describes one join that the dataset manager applies. A source entity is matched on onField
 * against the joinNumber column, and the chosen columns are kept as output. The class is a
 * serialisable bean with no logic, so keeping the fields consistent is the caller's job.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.Set;

/**
 * 数据集管理的联接：来源实体按 onField 与 joinNumber 列联接，输出 selectFields
 */
public class DatasetJoinVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String joinNumber;
    private String entityName;
    private String onField;
    /**
     * A primitive int, so a join whose order was never set reads as 0 rather than null.
     */
    private int seq;
    /**
     * Kept apart from selectFields: setting one never updates the other, so anyone who changes the
     * selection must set both.
     */
    private String selectFieldStr;
    private Set<String> selectFields;

    public String getJoinNumber() {
        return joinNumber;
    }

    public void setJoinNumber(String joinNumber) {
        this.joinNumber = joinNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOnField() {
        return onField;
    }

    public void setOnField(String onField) {
        this.onField = onField;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSelectFieldStr() {
        return selectFieldStr;
    }

    public void setSelectFieldStr(String selectFieldStr) {
        this.selectFieldStr = selectFieldStr;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }
}
