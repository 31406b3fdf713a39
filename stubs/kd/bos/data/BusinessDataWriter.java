// Stand-in of the host platform: writes data entities to the store.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return SaveServiceHelper.save(type, dataEntities);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        DeleteServiceHelper.delete(type, pks);
    }
}
