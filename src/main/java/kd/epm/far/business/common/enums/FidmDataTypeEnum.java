/*
 * Codes for the six column kinds a dataset result can have, with getMeasureList naming the ones
 * that hold measures.
 */
package kd.epm.far.business.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 数据集结果列的类型：维度成员编码、名称、文本属性，以及度量（金额、拓展模型度量、列维成员转成的度量）
 */
public enum FidmDataTypeEnum {
    LCD("LCD"),
    LBD("LBD"),
    LET("LET"),
    DM("DM"),
    LEM("LEM"),
    REM("REM");

    public final String type;

    FidmDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 度量列的类型
     */
    public static List<String> getMeasureList() {
        // Fixed-size list of "DM", "LEM" and "REM"; adding to it throws.
        return Arrays.asList(DM.type, LEM.type, REM.type);
    }
}
