// Stand-in of the host platform: deep copy of a DynamicObject, optionally without primary keys.
package kd.bos.dataentity.entity;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored in this stub, so every property is copied. The platform copies
        // only database properties when it is true.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase dataEntity) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                ((DynamicObjectCollection) v).forEach(CloneUtils::clearIds);
            }
        }
    }
}
