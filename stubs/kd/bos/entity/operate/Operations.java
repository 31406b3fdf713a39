// Stand-in of the host platform: the operations of an entity; every entity has the plain "save" operation.
package kd.bos.entity.operate;

public class Operations {

    private final String entityId;

    public Operations(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The key of the entity's save operation. */
    public String getSave() {
        return "save";
    }
}
