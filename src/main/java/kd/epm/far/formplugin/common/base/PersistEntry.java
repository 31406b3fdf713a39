/*
 * Holds one member's data for IPersistent.batchSave: the member record, its tree record, its
 * permission records and an import index wrapper. Plain getters and setters with no validation;
 * each field stays null until set.
 */
package kd.epm.far.formplugin.common.base;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.formplugin.common.imp.ImportBillIndexWrap;

public class PersistEntry {

    private ImportBillIndexWrap billWrap;

    private DynamicObject memberTreeDy;
    private DynamicObject memberDy;
    private List<DynamicObject> memPermissions;

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public void setBillWrap(ImportBillIndexWrap billWrap) {
        this.billWrap = billWrap;
    }

    public DynamicObject getMemberTreeDy() {
        return memberTreeDy;
    }

    public void setMemberTreeDy(DynamicObject memberTreeDy) {
        this.memberTreeDy = memberTreeDy;
    }

    public DynamicObject getMemberDy() {
        return memberDy;
    }

    public void setMemberDy(DynamicObject memberDy) {
        this.memberDy = memberDy;
    }

    public List<DynamicObject> getMemPermissions() {
        return memPermissions;
    }

    public void setMemPermissions(List<DynamicObject> memPermissions) {
        this.memPermissions = memPermissions;
    }
}
