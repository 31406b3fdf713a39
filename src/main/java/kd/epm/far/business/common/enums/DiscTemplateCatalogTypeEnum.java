/*
 * Tells the disclosure template catalog apart from the analysis board catalog by stored code,
 * picks one from an application id, and builds the catalogtype filter for it.
 */
package kd.epm.far.business.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 模板目录类型（fidm_tmplcatalog.catalogtype）：披露模板目录为 1，分析看板目录为 2
 */
public enum DiscTemplateCatalogTypeEnum {
    TMPL_CATALOG("1", "fidm"),
    FAR_CATALOG("2", "far");

    private final String type;
    /**
     * Application id, compared without regard to case in getCatalogByAppId.
     */
    private final String appId;

    DiscTemplateCatalogTypeEnum(String type, String appId) {
        this.type = type;
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Only FAR_CATALOG has its own text; TMPL_CATALOG takes the other branch.
        if (this == FAR_CATALOG) {
            return ResManager.loadKDString("分析看板", "DiscTemplateCatalogTypeEnum_1", "epm-far-business");
        }
        return ResManager.loadKDString("模板目录", "DiscTemplateCatalogTypeEnum_0", "epm-far-business");
    }

    public LocaleString getLanguageName() {
        return new LocaleString(getName());
    }

    /**
     * 财务分析以外的应用都用披露模板目录
     */
    public static DiscTemplateCatalogTypeEnum getCatalogByAppId(String appId) {
        // "FAR" or "far" give FAR_CATALOG; null, "fidm" or any other id give TMPL_CATALOG, since
        // equalsIgnoreCase on null is false.
        return FAR_CATALOG.appId.equalsIgnoreCase(appId) ? FAR_CATALOG : TMPL_CATALOG;
    }

    public static QFilter getCatalogTypeQfByAppId(String appId) {
        // For appId "far" the filter is catalogtype = "2"; for any other id it is catalogtype =
        // "1".
        return new QFilter("catalogtype", "=", getCatalogByAppId(appId).getType());
    }
}
