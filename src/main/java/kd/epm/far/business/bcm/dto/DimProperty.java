/*
 * Mutable bean for one property of a dimension: id, number, name and the id of the owning
 * dimension.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 维度的属性
 */
public class DimProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * A primitive long, so an unset dimension link reads as 0.
     */
    private long dimensionId;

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

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
