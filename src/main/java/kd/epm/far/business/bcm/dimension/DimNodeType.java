/*
 * Kinds of member tree nodes, each with the string code getValue returns: STORE 1, SHARE_E 2,
 * SHARE_V 3.
 */
package kd.epm.far.business.bcm.dimension;

/**
 * 成员树节点：存储成员，共享成员本身（SHARE_E），共享成员下引用来的存储成员子孙（SHARE_V）
 */
public enum DimNodeType {
    STORE("1"),
    SHARE_E("2"),
    SHARE_V("3");

    private final String value;

    DimNodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
