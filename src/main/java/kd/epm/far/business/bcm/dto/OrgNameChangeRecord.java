/*
 * Mutable bean pairing an organization member id with a name and the Date that name takes effect.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织的名称变更记录
 */
public class OrgNameChangeRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long memberId;
    private String name;
    /**
     * A Date is mutable and is stored and returned by reference.
     */
    private Date effDate;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }
}
