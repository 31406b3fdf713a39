/*
 * Describes one property of an integration object and, through childPropertyList, the properties
 * of any object it refers to, forming a tree. Every field is final and set once in the
 * constructor. Once built, a property cannot be re-pointed; only the shared child list itself can
 * change.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 集成对象的一个属性：编码、名称、数据类型、引用的对象，以及引用对象的属性
 */
public class IntegrationProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String propNumber;
    private final String propLabel;
    private final String dataType;
    private final String dataSchema;
    /**
     * The constructor stores the given list reference without copying it, so the caller's list and
     * this one are the same object; null is accepted for a property with no children.
     */
    private final List<IntegrationProperty> childPropertyList;

    public IntegrationProperty(String propNumber, String propLabel, String dataType, String dataSchema,
                               List<IntegrationProperty> childPropertyList) {
        this.propNumber = propNumber;
        this.propLabel = propLabel;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
        this.childPropertyList = childPropertyList;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public String getPropLabel() {
        return propLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDataSchema() {
        return dataSchema;
    }

    public List<IntegrationProperty> getChildPropertyList() {
        return childPropertyList;
    }
}
