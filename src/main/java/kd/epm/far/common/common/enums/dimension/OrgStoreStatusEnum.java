package kd.epm.far.common.common.enums.dimension;

/**
 * Status of a stored organisation member; disabled members are left out of member pickers.
 */
public enum OrgStoreStatusEnum {
    DISABLE("A");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
