/*
 * Each placement carries a fixed text code from "0" to "3", returned by getValue.
 */
package kd.epm.far.business.bcm.dimension;

/**
 * 报表维度的摆放：页面维、隐藏维、行列维
 */
public enum RPTDimType {
    None("0"),
    PAGE("1"),
    HIDDEN("2"),
    ROWCOL("3");

    private final String value;

    RPTDimType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
