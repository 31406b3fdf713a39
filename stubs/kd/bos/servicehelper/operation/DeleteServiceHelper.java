// Stand-in of the host platform: deletes data entities from the store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    /** Deletes the matching objects; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(EntityMetadataCache.getDataEntityType(entityName).getName(),
                QueryServiceHelper.queryPrimaryKeys(null, entityName, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entityName, Object[] pks) {
        return delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }
}
