/*
 * Pairs each parameter value type with its numeric code, from 1 for TEXT to 5 for ENUM. The code
 * can be read as a boxed Integer or as text; DIM gives "4".
 */
package kd.epm.far.business.far.enums;

/**
 * 分析参数的值类型（queryConfig.dimList[].valuetype），与变量的 valuetype 取值一致
 */
public enum VariableTypeEnum {
    TEXT(1),
    NUMBER(2),
    DATE(3),
    DIM(4),
    ENUM(5);

    private final int code;

    VariableTypeEnum(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public String getStringCode() {
        return String.valueOf(code);
    }
}
