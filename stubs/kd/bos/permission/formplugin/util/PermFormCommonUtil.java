// Stand-in of the host platform: writes a permission operation log row (entity bos_operationlog in the store).
package kd.bos.permission.formplugin.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class PermFormCommonUtil {

    public static void addLog(String opName, String opDescription, String entityNumber) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_operationlog"));
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("entity", entityNumber);
        log.set("user", Settings.userId());
        log.set("time", new Date());
        Store.save(log);
    }
}
