// Stand-in of the host platform: a property of a DynamicObjectType, typed as in the metadata
// ("text", "multilang", "integer", "ref:x", "mulref:x", "entry"...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type == null ? "text" : type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata type string of the field. */
    public String getType() {
        return type;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Row type of an entry entity or a multi reference. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Entity id that a ref / mulref points at, else null. */
    public String getRefEntity() {
        return type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
    }

    public boolean isRef() {
        return type.startsWith("ref:");
    }

    public boolean isMulRef() {
        return type.startsWith("mulref:");
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
