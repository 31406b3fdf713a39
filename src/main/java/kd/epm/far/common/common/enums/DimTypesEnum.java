package kd.epm.far.common.common.enums;

/**
 * Preset dimensions: number and short number as used in member expressions.
 */
public enum DimTypesEnum {
    ENTITY("Entity", "E"),
    ACCOUNT("Account", "A"),
    YEAR("Year", "FY"),
    PERIOD("Period", "P"),
    SCENARIO("Scenario", "S"),
    CURRENCY("Currency", "C"),
    PROCESS("Process", "BP"),
    AUDITTRIAL("AuditTrail", "AT");

    private final String number;
    private final String shortNumber;

    DimTypesEnum(String number, String shortNumber) {
        this.number = number;
        this.shortNumber = shortNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** Display name of the preset dimension. */
    public String getName() {
        String[] names = {"组织", "科目", "财年", "期间", "情景", "币种", "过程", "审计线索"};
        return kd.bos.dataentity.resource.ResManager.loadKDString(names[ordinal()], "DimTypesEnum_" + ordinal(), "epm-far-common");
    }

    /** Short number of the preset dimension with this number, or null for other dimensions. */
    public static String getShortNumberByNumber(String number) {
        for (DimTypesEnum value : values()) {
            if (value.number.equals(number)) {
                return value.shortNumber;
            }
        }
        return null;
    }

    /** Number of the preset dimension with this short number, or null. */
    public static String getNumberByShortNumber(String shortNumber) {
        for (DimTypesEnum value : values()) {
            if (value.shortNumber.equals(shortNumber)) {
                return value.number;
            }
        }
        return null;
    }
}
