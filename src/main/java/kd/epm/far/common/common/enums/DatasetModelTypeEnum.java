/*
 * Maps each stored combo index to a model kind with a localized display name. Index "1" to "4"
 * pairs with resource keys _0 to _3, so a new constant needs both.
 */
package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kind of model a query dataset reads (the "typeselect" combo).
 */
public enum DatasetModelTypeEnum {
    DEFAULT("1", "默认模型", "DatasetModelTypeEnum_0"),
    EXTEND("2", "扩展模型", "DatasetModelTypeEnum_1"),
    TEMPLATE("3", "报表模板", "DatasetModelTypeEnum_2"),
    INTEGRATION("4", "集成对象", "DatasetModelTypeEnum_3");

    private final String index;
    private final String name;
    private final String resKey;

    DatasetModelTypeEnum(String index, String name, String resKey) {
        this.index = index;
        this.name = name;
        this.resKey = resKey;
    }

    public String getIndex() {
        return index;
    }

    /**
     * The Chinese text is the default that ResManager shows when no translation exists for resKey.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-far-formplugin");
    }

    /** The type with this index, or null. */
    public static DatasetModelTypeEnum getByIndex(String index) {
        // Exact match: "3" gives TEMPLATE; "03", null or an unknown index gives null.
        for (DatasetModelTypeEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }
}
