/*
 * Maps each kind of imported chapter object to the string code stored on the import log. For
 * example, getType on CHAPTER_MODULE returns "3".
 */
package kd.epm.far.business.far.enums;

/**
 * 看板导入日志的导入对象（far_analysis_importlog.importobeject）
 */
public enum TemplateImportObjectEnum {
    CHAPTER_VARIABLE("1"),
    CHAPTER_DATASET("2"),
    CHAPTER_MODULE("3");

    private final String type;

    TemplateImportObjectEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
