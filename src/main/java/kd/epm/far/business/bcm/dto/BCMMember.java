/*
 * Immutable id, number and name of a member. The fields are final and set only in the constructor,
 * and the boxed id may be null.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 合并体系的维度成员
 */
public class BCMMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;

    public BCMMember(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
