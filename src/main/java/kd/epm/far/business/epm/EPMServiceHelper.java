/*
 * Loads one voucher model record and turns each row of its field entry into an immutable field
 * value object, keeping the entry's row order.
 */
package kd.epm.far.business.epm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;

/**
 * 凭证模板（epm_vouchermodel：字段在分录 fieldentry 中）
 */
public class EPMServiceHelper {

    public static List<EPMVoucherFieldVo> getField(Long voucherId) {
        List<EPMVoucherFieldVo> fields = new ArrayList<>();
        DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "epm_vouchermodel");
        // An id that loads no record yields an empty list rather than null, so callers can iterate
        // the result without a null check.
        if (voucher == null) {
            return fields;
        }
        for (DynamicObject row : voucher.getDynamicObjectCollection("fieldentry")) {
            fields.add(new EPMVoucherFieldVo(row.getString("fieldnumber"), row.getString("fieldname"), row.getString("fieldtype")));
        }
        return fields;
    }
}
