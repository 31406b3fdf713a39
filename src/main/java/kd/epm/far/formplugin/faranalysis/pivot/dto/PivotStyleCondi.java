/*
 * Holds one style condition of a pivot scheme as a serializable bean. Every field is a String,
 * including the index, the enabled flag and the audit users and times. Callers must therefore
 * convert values to text before setting them and parse them after reading. pivotSchemeId ties the
 * condition to its scheme. Only the implicit no-arg constructor exists, so every field starts null
 * and is filled through setters.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;

/**
 * 透视表方案的一条样式条件（far_pivotstylecondi），按文本发给透视表控件
 */
public class PivotStyleCondi implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String pivotSchemeId;
    private String name;
    /**
     * scopes, styles and headers are kept as opaque strings. The class neither parses nor
     * validates their content.
     */
    private String scopes;
    private String styles;
    private String headers;
    /**
     * typeCell and typeHeader are text as well. Any meaning given to their values is decided by
     * the code that reads them.
     */
    private String typeCell;
    private String typeHeader;
    /**
     * index is text, so sorting conditions on it without parsing compares strings: "10" sorts
     * before "9".
     */
    private String index;
    /**
     * enabled is a String, not a boolean. Any text is accepted, and null stays null.
     */
    private String enabled;
    /**
     * The four audit fields are plain strings. Users and times must be formatted by the caller,
     * and nothing here checks them.
     */
    private String createUser;
    private String createTime;
    private String modifyUser;
    private String modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPivotSchemeId() {
        return pivotSchemeId;
    }

    public void setPivotSchemeId(String pivotSchemeId) {
        this.pivotSchemeId = pivotSchemeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public String getStyles() {
        return styles;
    }

    public void setStyles(String styles) {
        this.styles = styles;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getTypeCell() {
        return typeCell;
    }

    public void setTypeCell(String typeCell) {
        this.typeCell = typeCell;
    }

    public String getTypeHeader() {
        return typeHeader;
    }

    public void setTypeHeader(String typeHeader) {
        this.typeHeader = typeHeader;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
