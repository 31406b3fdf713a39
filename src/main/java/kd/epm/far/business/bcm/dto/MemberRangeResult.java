/*
 * Mutable bean for one member picked by range. Its id is held as text, while MemberRange holds its
 * id as a long.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 按范围取到的成员
 */
public class MemberRangeResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;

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
}
