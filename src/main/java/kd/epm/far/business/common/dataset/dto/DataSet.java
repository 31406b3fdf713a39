/*
 * Serializable bean for a dataset header: id, number, name, type, status, scope, data source type
 * and chapter id. id and chapterId are primitive longs, so unset values read as 0 rather than
 * null.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * 数据集（fidm_dataset）
 */
public class DataSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * Kept as a string. In the query code, "3" selects the multi-value path.
     */
    private String type;
    private String status;
    private String scope;
    private String dataSrcType;
    private long chapterId;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public long getChapterId() {
        return chapterId;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }
}
