/*
 * Maps a dataset's stored style code to its constant and back, with getByType scanning the
 * constants in turn.
 */
package kd.epm.far.business.common.enums;

/**
 * 数据集的创建方式（fidm_dataset.currentstyle）：1 查询式，2 向导式
 */
public enum DatasetStyleEnum {
    QUERY("1"),
    GUIDE("2");

    private final String type;

    DatasetStyleEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DatasetStyleEnum getByType(String type) {
        for (DatasetStyleEnum value : values()) {
            // Calling equals on the constant's code lets a null argument reach the null result
            // below without throwing.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
