/*
 * Tags a dataset column as fixed, measure or attribute, and exposes its numeric code 1, 2 or 3
 * through getCode.
 */
package kd.epm.far.business.common.dataset.dto;

/**
 * 数据集列的类型：1 固定列（维度名称、编码），2 度量（数值），3 属性列（自定义属性）
 */
public enum ColumnTypeEnum {
    FIXED_COLUMN(1),
    MEASURE(2),
    ATTRIBUTE_COLUMN(3);

    private final int code;

    ColumnTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
