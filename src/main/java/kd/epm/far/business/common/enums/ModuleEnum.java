package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 披露组件类型（fidm_modulerepository.type）
 */
public enum ModuleEnum {
    EB_REPORT_SECTION("15", "预算报表切片");

    private final String type;
    private final String name;
    /**
     * 组件可用的数据集类型（fidm_dataset.type）；报表切片不取数据集
     */
    private final String[] datasetTypes;

    ModuleEnum(String type, String name, String... datasetTypes) {
        this.type = type;
        this.name = name;
        this.datasetTypes = datasetTypes;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ModuleEnum_" + name(), "epm-far-business");
    }

    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum module : values()) {
            if (module.type.equals(type)) {
                return module;
            }
        }
        return null;
    }
}
