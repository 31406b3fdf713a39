package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 披露组件类型（fidm_modulerepository.type）
 */
public enum ModuleEnum {
    EB_REPORT_SECTION("15", "预算报表切片");

    private final String type;
    private final String name;

    ModuleEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ModuleEnum_" + name(), "epm-far-business");
    }
}
