// Stand-in of the host platform: saves data entities into the store (new ones get ids).
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }
}
