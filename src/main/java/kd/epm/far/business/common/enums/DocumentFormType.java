/*
 * Codes for the document page to open in the WPS client landing page, with a lookup from code.
 */
package kd.epm.far.business.common.enums;

/**
 * WPS 客户端中间页打开的文档页面：模板设计、报告编辑、报告查看；Default 为直接给出的地址
 */
public enum DocumentFormType {
    Default("0"),
    DESIGN("1"),
    REPORT_EDIT("2"),
    REPORT_VIEW("3");

    private final String type;

    DocumentFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DocumentFormType getByType(String type) {
        for (DocumentFormType value : values()) {
            // Default is skipped, so "0" gives null just like an unknown code.
            if (value != Default && value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
