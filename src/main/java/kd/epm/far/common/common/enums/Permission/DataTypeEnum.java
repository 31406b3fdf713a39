package kd.epm.far.common.common.enums.Permission;

/**
 * Data permission of a permission class: the keys of the permission maps.
 */
public enum DataTypeEnum {
    NO("1"),
    READ("2");

    private final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
