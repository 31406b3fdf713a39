/*
 * Serializable mirror of one component row, filled column by column in
 * ModuleServiceHelper.toModules. Ids are primitive long, so an unset id or catalog reads 0, while
 * every string field may be null.
 */
package kd.epm.far.business.common.module.dto;

import java.io.Serializable;

/**
 * 组件（fidm_modulerepository）
 */
public class Module implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String type;
    /**
     * Written as the string 1 for enabled or 0 for disabled by setModuleStatus.
     */
    private String status;
    private long catalogId;
    private String description;
    /**
     * Decimal bit flags, 1 for disclosure reports and 16 for analysis boards; null or empty
     * matches every scope in the scoped getModuleList.
     */
    private String applyType;
    /**
     * Kept as the raw stored string; nothing here parses it.
     */
    private String properties;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApplyType() {
        return applyType;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
