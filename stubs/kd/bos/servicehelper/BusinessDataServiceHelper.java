// Stand-in of the host platform: loads whole data entities (with entries and references) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /** The matching objects in full (all their properties, whatever is selected), in the given order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys(null, entityName, filters, orderBy, top)) {
            result.add(Store.find(EntityMetadataCache.getDataEntityType(entityName).getName(), id));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of the matching objects. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy, -1);
        int from = Math.min(all.length, Math.max(0, pageIndex) * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.find(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The object with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(EntityMetadataCache.getDataEntityType(entityName).getName(), pk);
    }

    /**
     * selectProperties is ignored in this stub, so the whole stored object comes back, whereas the
     * platform's loadSingle with a property list loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The stored object loaded into an object of the given type. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject stored = Store.find(type.getName(), pk);
        if (stored == null) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        stored.values().forEach(obj::set);
        return obj;
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * Each FromCache variant here reads the store on every call, whereas the platform serves these
     * calls from its business data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Matching objects by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
