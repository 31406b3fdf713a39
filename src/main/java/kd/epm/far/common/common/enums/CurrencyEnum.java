package kd.epm.far.common.common.enums;

/**
 * Preset currency members.
 */
public enum CurrencyEnum {
    /** Default currency: the entity's own currency. */
    DC("DC");

    private final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
