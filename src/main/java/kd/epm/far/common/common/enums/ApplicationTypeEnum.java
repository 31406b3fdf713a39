package kd.epm.far.common.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Applications the disclosure plug-ins run in or read models from. index is the application's
 * code as stored in model report types (bcm_model.reporttype) and sent by the desktop client;
 * appnum is the application number of the form show parameters.
 */
public enum ApplicationTypeEnum {
    CM("1", "bcm", "合并报表"),
    RPT("2", "rpt", "报表"),
    PUB("3", "pub", "公共模型"),
    EB("4", "eb", "预算管理"),
    BGMD("5", "bgmd", "预算建模"),
    BGBD("6", "bgbd", "预算编制"),
    BGM("7", "bgm", "预算模型"),
    BGC("8", "bgc", "预算控制"),
    DI("9", "di", "数据集成"),
    IEP("10", "iep", "智能集成"),
    FIDM("11", "fidm", "披露管理"),
    FAR("12", "far", "财务分析");

    public final String index;
    public final String appnum;
    private final String name;

    ApplicationTypeEnum(String index, String appnum, String name) {
        this.index = index;
        this.appnum = appnum;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ApplicationTypeEnum_" + name(), "epm-far-formplugin");
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /** The application with this number (case ignored), or null. */
    public static ApplicationTypeEnum getEnumByNumber(String appnum) {
        for (ApplicationTypeEnum value : values()) {
            if (value.appnum.equalsIgnoreCase(appnum)) {
                return value;
            }
        }
        return null;
    }

    /** Same lookup as getEnumByNumber, under the name the import and export callers use. */
    public static ApplicationTypeEnum getApplication(String appnum) {
        return getEnumByNumber(appnum);
    }
}
