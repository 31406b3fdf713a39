/*
 * Gets and sets one extra QFilter on a member field control.
 */
package kd.epm.far.business.common.f7.base;

import kd.bos.orm.query.QFilter;

/**
 * 体系成员 F7 控件：打开成员列表前可设置附加过滤
 */
public interface IF7Operator {

    void setCustomFilter(QFilter filter);

    QFilter getCustomFilter();
}
