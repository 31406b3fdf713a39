/*
 * Serializable holder of a dataset's id, number, name and type, filled from a fidm_dataset row by
 * ExpressionDSHelper.getDatasets.
 */
package kd.epm.far.business.common.expression.dto;

import java.io.Serializable;

/**
 * 表达式中可引用的数据集
 */
public class DataSetBaseVo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a string; the dataset id is converted when read from the row.
     */
    private String id;
    private String number;
    private String name;
    /**
     * Dataset type code as stored in fidm_dataset.type.
     */
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
}
