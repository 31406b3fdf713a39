/*
 * Maps a dimension number to the entity holding its members. Lookup is case-sensitive: "Account"
 * gives bcm_accountmembertree, while "account" or a dimension not listed gives null.
 */
package kd.epm.far.common.common.enums;

/**
 * Dimensions with the member entity that stores their members.
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree"),
    ACCOUNT("Account", "bcm_accountmembertree"),
    YEAR("Year", "bcm_fymembertree"),
    PERIOD("Period", "bcm_periodmembertree"),
    SCENARIO("Scenario", "bcm_scenemembertree"),
    CURRENCY("Currency", "bcm_currencymembertree"),
    PROCESS("Process", "bcm_processmembertree"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree"),
    /**
     * Unlike the other dimensions, Metric members live in an epm_ entity rather than a bcm_ one.
     */
    METRIC("Metric", "epm_metricmembertree");

    private final String number;
    private final String entityNum;

    DimEntityNumEnum(String number, String entityNum) {
        this.number = number;
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    /** Member entity of the dimension with this number, or null. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum value : values()) {
            if (value.number.equals(number)) {
                return value.entityNum;
            }
        }
        return null;
    }
}
