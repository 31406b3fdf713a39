/*
 * Names the integration metadata that a dataset draws its data from, by id and type.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集取数的元数据（集成元数据来源）
 */
public class DatasetMetadataVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a dataset with no metadata source reads null here rather than 0.
     */
    private Long metadataId;
    private String metadataType;

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }
}
