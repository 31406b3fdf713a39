/*
 * Serializable pair of column id and display name, used in the column list of DatasetCalcInfo.
 */
package kd.epm.far.business.common.expression.dto.calc;

import java.io.Serializable;

/**
 * 数据集结果的一列：id 为维度编码或列编码
 */
public class DataSetCaclColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    /**
     * Leaves both fields null until the setters run.
     */
    public DataSetCaclColumn() {
    }

    /**
     * For measure fields, ExpressionDSHelper passes the same text as both id and name.
     */
    public DataSetCaclColumn(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
