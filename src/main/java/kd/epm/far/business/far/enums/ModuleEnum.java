/*
 * Lists dashboard component kinds with their repository type code, their dashboard number and the
 * dataset type codes they allow. CalculateHelper looks a constant up by type to choose a
 * calculation, and numbers are looked up by getModuleByNumber.
 */
package kd.epm.far.business.far.enums;

/**
 * 分析看板的组件类型：type 为组件库（fidm_modulerepository.type）中的编码，number 为看板中组件的类型标识，
 * datasetTypes 为组件可选的数据集类型（fidm_dataset.type）
 */
public enum ModuleEnum {
    /**
     * Constants given no dataset types get an empty datasetTypes array, not null.
     */
    Analysis_PAGE("20", "analysis_page"),
    Analysis_QUERY("21", "analysis_query"),
    Analysis_BAR_CHART("22", "analysis_bar_chart_bar_chart", "2", "3"),
    Analysis_STACK_BAR_CHART("23", "analysis_bar_chart_stack_bar_chart", "2", "3"),
    Analysis_PIE_CHART("24", "analysis_pie_chart_pie", "2", "3"),
    Analysis_LINE_BAR_CHART("25", "analysis_line_bar_chart", "2", "3"),
    Analysis_TABLE("26", "analysis_component_table", "2"),
    Analysis_CROSSTABLE("27", "analysis_crosstable", "2"),
    Analysis_DASHBOARD("28", "analysis_dashboard", "1", "3"),
    Analysis_CHART_CHINAMAP("29", "analysis_map_chart_china", "2"),
    Analysis_AMOUNT("30", "analysis_amount", "1", "3"),
    Analysis_DIMPARAM("31", "analysis_dimparam"),
    Analysis_DIVIDED_LINE("32", "analysis_divided_line"),
    Analysis_DUPONT_NODE("33", "analysis_dupont_node", "1", "3");

    private final String type;
    private final String number;
    private final String[] datasetTypes;

    ModuleEnum(String type, String number, String... datasetTypes) {
        this.type = type;
        this.number = number;
        this.datasetTypes = datasetTypes;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns the constant's own array, so changing its elements changes the enum for all callers.
     */
    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    /**
     * 未知的类型标识为 null
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum module : values()) {
            // Exact, case-sensitive match; null gives null because every constant has a number.
            if (module.number.equals(number)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Exact match on the type code; an unknown or null code gives null, which CalculateHelper maps
     * to the rows calculation.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum module : values()) {
            if (module.type.equals(type)) {
                return module;
            }
        }
        return null;
    }
}
