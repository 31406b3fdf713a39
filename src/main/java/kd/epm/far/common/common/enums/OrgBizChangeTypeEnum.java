/*
 * Maps each investment change type constant to its bcm_invchangetype number; for example,
 * unchangedControlBuy gives BD002.
 */
package kd.epm.far.common.common.enums;

/**
 * Investment change types of an organisation (numbers of bcm_invchangetype).
 */
public enum OrgBizChangeTypeEnum {
    unchangedControlIncre("BD001"),
    unchangedControlBuy("BD002"),
    unchangedControlManage("BD003"),
    unchangedControlDecre("BD004"),
    unchangedControlChange("BD005"),
    sameControlParentDisposal("BD006"),
    sameControlParentNewlyAdded("BD007");

    private final String value;

    OrgBizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
