/*
 * Maps a global variable's value type to its stored index, "1" to "5", and to a localised display
 * name.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 全局变量值类型（fidm_disc_variable.valuetype）
 */
public enum DmVariableTypeEnum {
    TEXT("1"),
    NUM("2"),
    DATE("3"),
    DIM("4"),
    ENUM("5");

    private final String index;

    DmVariableTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // Any constant not among the four listed cases falls to default, which is ENUM's text, so
        // a constant added later shows as the enum type unless it gets its own case.
        switch (this) {
            case TEXT:
                return ResManager.loadKDString("文本", "DmVariableTypeEnum_0", "epm-far-business");
            case NUM:
                return ResManager.loadKDString("数值", "DmVariableTypeEnum_1", "epm-far-business");
            case DATE:
                return ResManager.loadKDString("日期", "DmVariableTypeEnum_2", "epm-far-business");
            case DIM:
                return ResManager.loadKDString("维度", "DmVariableTypeEnum_3", "epm-far-business");
            default:
                return ResManager.loadKDString("枚举", "DmVariableTypeEnum_4", "epm-far-business");
        }
    }

    /**
     * 未知的取值为 null
     */
    public static DmVariableTypeEnum getByIndex(String index) {
        // Matches on the exact index string, so "04" or null give null.
        for (DmVariableTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }
}
