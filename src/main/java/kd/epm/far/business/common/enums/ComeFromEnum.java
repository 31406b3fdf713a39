/*
 * Maps the application a component came from to its stored string code, "1" or "2".
 */
package kd.epm.far.business.common.enums;

/**
 * 组件来源应用（fidm_modulerepository.comefrom）
 */
public enum ComeFromEnum {
    FIDM("1"),
    FAR("2");

    private final String type;

    ComeFromEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
