package kd.epm.far.business.common.f7.base;

/**
 * 预算体系（成员来自预算模型）的成员单选 F7
 */
public class BasedataEditSingleMemberFIDM extends MemberF7Edit {
}
