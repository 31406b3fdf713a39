/*
 * Multi-select base-data field control that stores one extra QFilter through the IF7Operator
 * contract.
 */
package kd.epm.far.business.common.f7.base;

import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * 体系成员多选 F7 控件：打开成员列表前可设置附加过滤
 */
public class BasedataEditMultiMemberFIDM extends MulBasedataEdit implements IF7Operator {

    /**
     * Null until set; the control only stores it.
     */
    private QFilter customFilter;

    @Override
    public void setCustomFilter(QFilter filter) {
        this.customFilter = filter;
    }

    @Override
    public QFilter getCustomFilter() {
        return customFilter;
    }
}
