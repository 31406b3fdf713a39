/*
 * Lists the disclosure component types with their stored code, default display name and the
 * dataset types each may draw on, with a lookup by code. The codes are not contiguous: no constant
 * uses "11".
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 披露组件类型（fidm_modulerepository.type）
 */
public enum ModuleEnum {
    VAR("1", "变量", "1", "3"),
    CLUSTERED_COLUMNAR("2", "簇状柱形图", "2", "3"),
    PIE("3", "饼图", "2", "3"),
    STACKED_COLUMNAR("4", "堆积柱形图", "2", "3"),
    STACKED_BAR("5", "堆积条形图", "2", "3"),
    CLUSTERED_BAR("6", "簇状条形图", "2", "3"),
    LINE("7", "折线图", "2", "3"),
    DOUGHNUT("8", "圆环图", "2", "3"),
    AREA("9", "面积图", "2", "3"),
    REPORT_SECTION("10", "报表切片"),
    LINE_STACKED_COLUMNAR("12", "折线堆积柱形图", "2", "3"),
    LINE_CLUSTERED_COLUMNAR("13", "折线簇状柱形图", "2", "3"),
    /**
     * VAR may use dataset types "1" and "3", the charts "2" and "3", and TABLE only "2".
     */
    TABLE("14", "表格", "2"),
    /**
     * Passes no dataset types, so getDatasetTypes returns an empty array for both section kinds.
     */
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
        // The resource key is built from the constant name; for example, PIE looks up
        // "ModuleEnum_PIE" with the stored name as default text.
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
        // Gives null for unknown codes, including "11".
        return null;
    }
}
