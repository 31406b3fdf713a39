/*
 * Permission levels whose integer values rise with access: none 0, read-only 1, read-write 2.
 */
package kd.epm.far.common.common.enums;

/**
 * Member permission levels.
 */
public enum PermEnum {
    NOPERM(0),
    READONLY(1),
    READWRITE(2);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
