package kd.epm.far.common.common.enums.dimension;

/**
 * System variables offered as members in member pickers; ids are negative so they never meet a
 * stored member id.
 */
public enum SystemVarsEnum {
    CURRENT("-1", "$Cur");

    private final String id;
    private final String number;

    SystemVarsEnum(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
