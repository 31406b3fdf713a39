package kd.epm.far.common.common.enums.Permission;

/**
 * Kind of grantee in a permission entry ("etype"): the name is the entity its ids point at.
 */
public enum UserTypeEnum {
    USER("bos_user");

    private final String name;

    UserTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
