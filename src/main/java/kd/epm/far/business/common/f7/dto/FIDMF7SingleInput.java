/*
 * Serializable bean of picker parameters that BasedataEditSingleMemberFIDM hands to
 * DisclosureFormHelper.createFormParam when it opens the single-member picker.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

/**
 * 成员单选 F7 的入参：体系、维度（id、编码、dseq、成员实体），科目维可按预算数据集（编码）缩小
 */
public class FIDMF7SingleInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dmModelId;
    private Long dimId;
    /**
     * Dimension number, kept alongside dimId.
     */
    private String number;
    /**
     * A primitive int, so it reads 0 when it was never set.
     */
    private int dseq;
    private String entityName;
    private String dataset;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }
}
