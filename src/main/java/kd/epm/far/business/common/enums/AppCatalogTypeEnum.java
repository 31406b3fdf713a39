/*
 * Pairs each catalog type code with an application id; getCatalogByAppId returns the far catalog
 * only for an exact, case-sensitive "far", and any other id, null or "FAR" included, gets the fidm
 * catalog.
 */
package kd.epm.far.business.common.enums;

/**
 * 目录类型（catalogtype）与应用：披露管理的目录为 1，财务分析的目录为 2
 */
public enum AppCatalogTypeEnum {
    FIDM_CATALOG("1", "fidm"),
    FAR_CATALOG("2", "far");

    private final String type;
    private final String appId;

    AppCatalogTypeEnum(String type, String appId) {
        this.type = type;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 财务分析以外的应用都用披露管理的目录
     */
    public static AppCatalogTypeEnum getCatalogByAppId(String appId) {
        return FAR_CATALOG.appId.equals(appId) ? FAR_CATALOG : FIDM_CATALOG;
    }
}
