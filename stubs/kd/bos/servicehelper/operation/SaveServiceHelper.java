// Stand-in of the host platform: saves data entities into the store (new ones get ids).
package kd.bos.servicehelper.operation;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            stamp(obj);
            Store.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            stamp((DynamicObject) obj);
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

    /** As the platform does, data saved without a create / modify time or modifier gets the current time and user. */
    private static void stamp(DynamicObject obj) {
        for (String field : new String[]{"createtime", "modifytime", "modifier", "modifierid"}) {
            DynamicProperty p = obj.getDataEntityType().getProperty(field);
            if (p != null && obj.get(field) == null && (field.startsWith("modifier") ? p.isRef() : "date".equals(p.getType()))) {
                obj.set(field, field.startsWith("modifier") ? (Object) Settings.userId() : new Date());
            }
        }
    }
}
