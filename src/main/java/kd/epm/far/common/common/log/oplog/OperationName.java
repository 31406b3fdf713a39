/*
 * Lists the operations an operation log entry can record, from generic actions such as create,
 * save and delete to catalog, scheme, permission and analysis actions; each constant keeps its
 * default caption, and getName turns it into display text for the current language.
 */
package kd.epm.far.common.common.log.oplog;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operation named in an operation log entry.
 */
public enum OperationName {
    UNSUPPORTED("不支持的操作"),
    CREATE("新增"),
    MODIFY("修改"),
    EDIT("编辑"),
    SAVE("保存"),
    SAVE_AS("另存为"),
    COPY("复制"),
    DELETE("删除"),
    ENABLE("启用"),
    DISABLE("禁用"),
    EXPORT("导出"),
    UPLOAD("上传"),
    COMMIT("提交"),
    BACKED("打回"),
    EDIT_BASEINFO("编辑基本信息"),
    EDIT_REPORT("编辑报告"),
    DATA_UPDATA("数据全部更新"),
    DATA_FAILUPDATA("失败数据更新"),
    CREATE_MODEL("新增体系"),
    DELETE_MODEL("删除体系"),
    CATALOG_CREATE("新增分类"),
    CATALOG_EDIT("修改分类"),
    CATALOG_DELETE("删除分类"),
    CATALOG_MOVE_UP("分类上移"),
    CATALOG_MOVE_DOWN("分类下移"),
    ADD_DATASET_CATALOG("新增数据集分类"),
    MODIFY_DATASET_CATALOG("修改数据集分类"),
    DELETE_DATASET_CATALOG("删除数据集分类"),
    UP_DATASET_CATALOG("上移数据集分类"),
    NEXT_DATASET_CATALOG("下移数据集分类"),
    MOVE_DATASET_CATALOG("移动数据集"),
    DELETE_PERM("清除权限"),
    DELETE_PERM_CACHE("清除权限缓存"),
    DELETE_USER("删除用户"),
    DELETE_USERGROUP("删除用户组"),
    PUBLISH_MYANALYSIS("发布我的分析"),
    PUBLISH_THEMEANALYSIS("发布主题分析"),
    CREATE_SCHEME("新增方案"),
    DELETE_SCHEME("删除方案"),
    CREATE_SCHEME_CATALOG("新增方案分类"),
    EDIT_SCHEME_CATALOG("修改方案分类"),
    DELETE_SCHEME_CATALOG("删除方案分类"),
    SCHEME_EDIT("编辑方案"),
    SCHEME_SAVE("保存方案"),
    SCHEME_SAVE_AS("方案另存为"),
    SCHEME_MOVE("移动方案"),
    SCHEME_REFRESH("刷新方案"),
    SCHEME_CLEAR("清空方案");

    /**
     * Default caption, passed as the default text when the resource lookup runs.
     */
    private final String name;

    OperationName(String name) {
        this.name = name;
    }

    public String getName() {
        // Looks the caption up under "OperationName_" plus the constant name, e.g.
        // OperationName_SAVE_AS, so renaming a constant changes its resource key.
        return ResManager.loadKDString(name, "OperationName_" + name(), "epm-far-formplugin");
    }
}
