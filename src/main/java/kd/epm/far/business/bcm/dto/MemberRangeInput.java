/*
 * Request bean for a range query: model id, entity name, the member and range pairs, a property
 * flag and a scheme id.
 */
package kd.epm.far.business.bcm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按范围取成员的输入
 */
public class MemberRangeInput implements Serializable {
    private static final long serialVersionUID = 1L;

    private long modelId;
    private String entityName;
    /**
     * Starts as an empty list, so getMembers returns null only after setMembers(null); the setter
     * keeps the given list itself.
     */
    private List<MemberRange> members = new ArrayList<>();
    /**
     * The unset primitives read as false and 0.
     */
    private boolean property;
    private long schemeId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<MemberRange> getMembers() {
        return members;
    }

    public void setMembers(List<MemberRange> members) {
        this.members = members;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }
}
