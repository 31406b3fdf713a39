/*
 * Single base-data field control that stores one extra QFilter through IF7Operator and is the
 * parent of the single-member picker control.
 */
package kd.epm.far.business.common.f7.base;

import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * 体系成员 F7 控件
 */
public class MemberF7Edit extends BasedataEdit implements IF7Operator {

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
