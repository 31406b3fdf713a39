package kd.epm.far.business.bcm.f7;

import kd.epm.far.business.common.f7.base.MemberF7Edit;

/**
 * 合并、报表体系（成员来自合并模型）的成员单选 F7
 */
public class BasedataEditSingleMemberF7BCM extends MemberF7Edit {
}
