/*
 * Serializable transfer object for one fidm_disc_variable row, filled by VariableService and
 * checked by VariableCheckUtil. id, permClassId, chapterId and dimId start at 0 rather than null.
 * setId also maps null to 0, which lets saveVariable treat id 0 as a new row and any positive id
 * as an update. Enum items are held in a mutable list that addEnums appends to.
 */
package kd.epm.far.business.common.variable.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局变量（fidm_disc_variable）
 */
public class Variable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 0 means not yet saved; saveVariable writes the generated id back here.
     */
    private Long id = 0L;
    private String number;
    private String name;
    private String describe;
    private Long permClassId = 0L;
    private String type;
    private String defaultValue;
    private String scope;
    /**
     * 0 means a model-wide variable; a positive value binds the variable to that chapter and gives
     * it scope "2" when created.
     */
    private Long chapterId = 0L;
    private Long dimId = 0L;
    private List<VariableEnum> enums = new ArrayList<>(10);

    public Long getId() {
        return id;
    }

    /**
     * Unlike setPermClassId, setChapterId and setDimId, this setter maps null to 0, so getId()
     * never returns null.
     */
    public void setId(Long id) {
        this.id = id == null ? 0L : id;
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

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public Long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(Long permClassId) {
        this.permClassId = permClassId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<VariableEnum> getEnums() {
        return enums;
    }

    public void setEnums(List<VariableEnum> enums) {
        // The list is stored as given; passing null makes getEnums return null and addEnums throw.
        this.enums = enums;
    }

    public void addEnums(VariableEnum variableEnum) {
        enums.add(variableEnum);
    }
}
