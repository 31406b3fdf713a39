/*
 * Serializable client-side view of a disclosure model, with plain getters and setters and no
 * checks on the values set.
 */
package kd.epm.far.business.epmclient.dto;

import java.io.Serializable;

/**
 * 客户端的体系：体系 id、编码、名称、类型与来源模型 id
 */
public class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id identifies this record and modelId the source model; they are separate values and must
     * not be swapped when mapping.
     */
    private long id;
    private String number;
    private String name;
    private String modelType;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long modelId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }
}
