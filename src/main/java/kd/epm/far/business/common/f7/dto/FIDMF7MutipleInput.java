/*
 * Plain serializable bean with getters and setters only; the values travel to the multi-select
 * picker exactly as they are set.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;

/**
 * 成员多选 F7 的入参：体系与维度（id、dseq、成员实体）
 */
public class FIDMF7MutipleInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long dimId;
    /**
     * A primitive int, so an unset dseq reads 0 rather than null, unlike the two Long ids.
     */
    private int dseq;
    private String entityName;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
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
}
