/*
 * Mutable bean for one enumeration value of a dimension property, linked to that property by
 * propertyId.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 成员的取值：维度属性的枚举值
 */
public class EnumValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * A primitive long, so an unset property link reads as 0.
     */
    private long propertyId;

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

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }
}
