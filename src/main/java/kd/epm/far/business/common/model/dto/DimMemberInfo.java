/*
 * Serializable value holder for one dimension member: its id, number, name and an integer range
 * code, each read and written through plain getters and setters with no checks.
 */
package kd.epm.far.business.common.model.dto;

import java.io.Serializable;

/**
 * 维度成员信息，range 为成员范围（RangeEnum 的取值）
 */
public class DimMemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Primitive int, so a member whose range was never set reports 0 rather than null.
     */
    private int range;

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

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
