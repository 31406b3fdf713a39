/*
 * Mutable bean gathering what a module save needs: identifying text, a raw properties string,
 * several code strings and two Long ids. Nothing is defaulted or validated; every field is null
 * until its setter runs, and each getter returns exactly what was set.
 */
package kd.epm.far.business.fidm.module.dto;

/**
 * 组件存入组件库的入参
 */
public class ModuleSaveInput {
    /**
     * Boxed Long, so an unset model id is null rather than 0.
     */
    private Long dmModelId;
    private String number;
    private String name;
    private String description;
    /**
     * Held as plain text, not parsed JSON; nothing here checks its format.
     */
    private String properties;
    private String scope;
    private String status;
    private String type;
    private String applytype;
    private String comefrom;
    /**
     * Also boxed, so callers must tell null apart from a real id.
     */
    private Long datasetid;

    public Long getDmModelId() {
        return dmModelId;
    }

    public void setDmModelId(Long dmModelId) {
        this.dmModelId = dmModelId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApplytype() {
        return applytype;
    }

    public void setApplytype(String applytype) {
        this.applytype = applytype;
    }

    public String getComefrom() {
        return comefrom;
    }

    public void setComefrom(String comefrom) {
        this.comefrom = comefrom;
    }

    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }
}
