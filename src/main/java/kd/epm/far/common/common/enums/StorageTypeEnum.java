package kd.epm.far.common.common.enums;

/**
 * Storage type of a dimension member (the "storagetype" field).
 */
public enum StorageTypeEnum {
    STORAGE("1"),
    SHARE("2"),
    UNSHARE("3");

    public final String index;

    StorageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
