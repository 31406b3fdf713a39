/*
 * Function areas an operation log entry can be filed under, such as model management, datasets,
 * templates, reports and permissions; each constant keeps a default caption.
 */
package kd.epm.far.common.common.log.oplog;

import kd.bos.dataentity.resource.ResManager;

/**
 * Subject (function area) of an operation log entry.
 */
public enum OperationCategory {
    UNDEFINED("未定义"),
    MODEL("体系管理"),
    DIMENSION_DEFAULT("维度默认值"),
    GLOBAL_VAR("全局变量"),
    DATASET("数据集"),
    DATASETCATEGORY("数据集分类"),
    COMPONENT_GALLERY("组件库"),
    CHAPTEREPOSITORY("章节库"),
    TEMPLATE("披露模板"),
    REPORT("披露报告"),
    PERM_CLASS("权限类"),
    DATA_PERM("数据权限"),
    FUNCTION_PERM("功能权限"),
    ANALYSIS_DESIGN("分析设计"),
    MYANALYSIS("我的分析"),
    THEMEANLYSIS("主题分析"),
    PIVOT_TABLE("数据透视表"),
    HOME("首页");

    private final String name;

    OperationCategory(String name) {
        this.name = name;
    }

    public String getName() {
        // Localizes under the key "OperationCategory_" plus the constant name, e.g.
        // OperationCategory_DATASET, with the stored caption as the default text.
        return ResManager.loadKDString(name, "OperationCategory_" + name(), "epm-far-formplugin");
    }
}
