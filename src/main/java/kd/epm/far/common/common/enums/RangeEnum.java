package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Member ranges of a member expression ("number.range"). Ranges with an empty number are not
 * offered to the user and come last.
 */
public enum RangeEnum {
    VALUE_10(10, "Member", "成员本身", "RangeEnum_0"),
    VALUE_20(20, "Children", "子成员", "RangeEnum_1"),
    VALUE_30(30, "IChildren", "成员及子成员", "RangeEnum_2"),
    VALUE_40(40, "Descendants", "所有下级", "RangeEnum_3"),
    VALUE_50(50, "IDescendants", "成员及所有下级", "RangeEnum_4"),
    VALUE_60(60, "Base", "明细成员", "RangeEnum_5"),
    VALUE_0(0, "", "", "RangeEnum_6");

    private final int value;
    private final String number;
    private final String name;
    private final String resKey;

    RangeEnum(int value, String number, String name, String resKey) {
        this.value = value;
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.isEmpty() ? name : ResManager.loadKDString(name, resKey, "epm-far-formplugin");
    }

    /** The range with this number (case ignored), or null; a blank number gives null. */
    public static RangeEnum getRangeByNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        for (RangeEnum range : values()) {
            if (range.number.equalsIgnoreCase(number.trim())) {
                return range;
            }
        }
        return null;
    }

    /** The range with this number, else the one whose display name it is, else null. */
    public static RangeEnum getRangeByNumberOrName(String numberOrName) {
        RangeEnum range = getRangeByNumber(numberOrName);
        if (range != null || numberOrName == null || numberOrName.trim().isEmpty()) {
            return range;
        }
        for (RangeEnum value : values()) {
            if (value.getName().equals(numberOrName.trim())) {
                return value;
            }
        }
        return null;
    }

    /** The range with this value, or null. */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }
}
