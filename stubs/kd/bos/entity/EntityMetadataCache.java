// Stand-in of the host platform: entity types built from the metadata files, cached by id.
package kd.bos.entity;

import java.util.Map;

import kd.bos.entity.operate.Operations;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of an entity or form id; an id without metadata gets a type holding only "id" if the store has rows of it. */
    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            Meta meta = Meta.of(id);
            if (meta == null) {
                if (!Store.has(id)) {
                    throw new KDException(new ErrorCode("bos.metadata.notFound", "entity " + id + " does not exist"));
                }
                return new MainEntityType(id);
            }
            Meta data = meta.entity.equals(id) ? meta : Meta.of(meta.entity);
            return new MainEntityType(data != null ? data : meta);
        });
    }

    /** The entity's permission control: published to the app of its metadata, if any. */
    public static PermissionControlType getPermissionControlType(String entityId) {
        PermissionControlType type = new PermissionControlType();
        String app = getDataEntityType(entityId).getAppId();
        if (app != null) {
            type.getPublishApps().add(app);
        }
        return type;
    }

    public static Operations getDataEntityOperations(String entityId) {
        return new Operations(entityId);
    }
}
