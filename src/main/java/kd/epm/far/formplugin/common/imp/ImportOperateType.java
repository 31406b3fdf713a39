/*
 * Import modes keyed by the code stored in the import options; codeOf maps a code back to its
 * mode.
 */
package kd.epm.far.formplugin.common.imp;

/**
 * 引入方式（引入选项 importtype）：新增、覆盖、覆盖并新增
 */
public enum ImportOperateType {
    NEW("new"),
    OVERRIDE("override"),
    OVERRIDENEW("overridenew");

    private final String code;

    ImportOperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未知的取值为 null
     */
    public static ImportOperateType codeOf(String code) {
        for (ImportOperateType type : values()) {
            // Compared ignoring case, so "NEW" also gives NEW; a null code matches nothing and
            // gives null.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
