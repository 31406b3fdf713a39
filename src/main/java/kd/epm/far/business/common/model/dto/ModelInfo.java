/*
 * Serializable holder for one model: its own id, number, name, type and status, plus the id of the
 * source model it is built from, with no checks in any setter.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * 体系信息：id、编码、名称、体系类型，以及来源模型（bcm_model / epm_model）的 id
 */
public class ModelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String modelType;
    /**
     * Kept apart from id, which is this record's own key; both are boxed Long, so either stays
     * null until set.
     */
    private Long modelId;
    /**
     * Plain string; no fixed set of values is enforced here.
     */
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
