/*
 * Serializable holder for a dataset's id, number and name, set and read only through plain setters
 * and getters; every field is null until a setter assigns it.
 */
package kd.epm.far.business.eb.dto;

import java.io.Serializable;

/**
 * 预算体系的数据集
 */
public class EbDataset implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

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
}
