/*
 * Maps each file editing mode to its stored code, "1" to "5", and a localised name, with lookups
 * by code and an integer form of the code.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件编辑方式（参数 FIDM01 的取值，也是模板、报告的保存方式）
 */
public enum OpenWordEnum {
    WEB("1", "网页编辑", "OpenWordEnum_0"),
    WPSPLUGIN("2", "金山WPS客户端", "OpenWordEnum_1"),
    WPS("3", "金山在线文档", "OpenWordEnum_2"),
    WEBOFFICE("4", "WebOffice", "OpenWordEnum_3"),
    EPMCLIENT("5", "EPM客户端", "OpenWordEnum_4");

    private final String type;
    private final String name;
    private final String nameKey;

    OpenWordEnum(String type, String name, String nameKey) {
        this.type = type;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getType() {
        return type;
    }

    public int getTypeToInt() {
        // Every constant's code is numeric, so this parses for any constant; WPS gives 3.
        return Integer.parseInt(type);
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "epm-far-business");
    }

    public static OpenWordEnum getByType(String type) {
        for (OpenWordEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        // Gives null for an unknown or null code.
        return null;
    }
}
