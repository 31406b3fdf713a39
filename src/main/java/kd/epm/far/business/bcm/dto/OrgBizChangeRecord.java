/*
 * Mutable bean for one business change of an organization member: its change type text and its
 * effective and expiry dates.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织的业务变动记录
 */
public class OrgBizChangeRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long memberId;
    private String changeType;
    /**
     * Either date may be left null, and the getters hand back the stored Date objects themselves.
     */
    private Date bizEffDate;
    private Date bizExpDate;

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Date getBizEffDate() {
        return bizEffDate;
    }

    public void setBizEffDate(Date bizEffDate) {
        this.bizEffDate = bizEffDate;
    }

    public Date getBizExpDate() {
        return bizExpDate;
    }

    public void setBizExpDate(Date bizExpDate) {
        this.bizExpDate = bizExpDate;
    }
}
