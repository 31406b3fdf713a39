/*
 * Maps dataset type codes to localized display names through Bridge. Bridge loads its text from
 * the epm-far-business resources on every call, so name lookups follow the current language.
 */
package kd.epm.far.business.far.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据集类型（fidm_dataset.type）：1 单值，2 多行，3 多值
 */
public enum DataSetTypeEnum {
    SINGLE_VALUED("1", new Bridge("单值数据集", "DataSetTypeEnum_0")),
    MULTIPLE_ROW("2", new Bridge("多行数据集", "DataSetTypeEnum_1")),
    MULTIPLE_VALUED("3", new Bridge("多值数据集", "DataSetTypeEnum_2"));

    private final String type;
    private final Bridge bridge;

    DataSetTypeEnum(String type, Bridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getType() {
        return type;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public static DataSetTypeEnum getEnumByType(String type) {
        for (DataSetTypeEnum value : values()) {
            // A null or unknown code gives null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 显示名对应的类型编码，没有时为 null
     */
    public static String getTypeByName(String name) {
        for (DataSetTypeEnum value : values()) {
            // Compares with the localized text, so a name in another language finds nothing and
            // returns null.
            if (value.bridge.loadKDString().equals(name)) {
                return value.type;
            }
        }
        return null;
    }

    /**
     * 单值/多行数据集编辑界面可打开的类型
     */
    public static List<String> getSingleEditTypes() {
        // A fixed-size list built on each call; adding or removing throws.
        return Arrays.asList(SINGLE_VALUED.type, MULTIPLE_ROW.type);
    }

    /**
     * 类型的多语言显示名
     */
    public static class Bridge {
        private final String text;
        private final String key;

        Bridge(String text, String key) {
            this.text = text;
            this.key = key;
        }

        /**
         * Loads the text on each call rather than caching it.
         */
        public String loadKDString() {
            return ResManager.loadKDString(text, key, "epm-far-business");
        }
    }
}
