/*
 * Pairs a member id with an int range code; both are primitives and default to 0.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;

/**
 * 成员与范围（RangeEnum 的取值）
 */
public class MemberRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private int range;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
