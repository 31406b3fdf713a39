/*
 * Pairs each kind of data the shared copy window handles with the entity it is stored in, and
 * looks the pair up by its type string.
 */
package kd.epm.far.business.common.enums;

/**
 * 通用复制窗口可复制的数据：类型与其实体
 */
public enum DisclosureCopyEnum {
    Variable("variable", "fidm_disc_variable"),
    Template("template", "fidm_template");

    private final String type;
    private final String entity;

    DisclosureCopyEnum(String type, String entity) {
        this.type = type;
        this.entity = entity;
    }

    public String getType() {
        return type;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * The match is case sensitive, so "Variable" finds nothing; unknown or null types give null.
     */
    public static DisclosureCopyEnum getByType(String type) {
        for (DisclosureCopyEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
