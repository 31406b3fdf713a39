/*
 * Implements an exclusive lock as a row in bos_datalock keyed by object id, entity key and
 * operation key. request checks for a row, inserts one for the current user and then recounts to
 * back out of a race; release deletes every matching row; getLockInfo reports the current holder.
 * Nothing here expires a lock, so each successful request needs a matching release.
 */
package kd.epm.far.business.common.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据独占锁：一条锁记录（bos_datalock）按 对象id + 实体 + 操作 区分
 */
public class MutexServiceHelper {

    private static final String LOCK_ENTITY = "bos_datalock";

    /**
     * 没有锁时返回 null；有锁时返回锁信息（userid、objectid、entitykey、operationkey）
     */
    public static Map<String, String> getLockInfo(String objectId, String entityKey, String operationKey) {
        DynamicObject lock = QueryServiceHelper.queryOne(LOCK_ENTITY, "userid,objectid,entitykey,operationkey",
                lockFilter(objectId, entityKey, operationKey));
        // queryOne reads a single row even if a race left several.
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", lock.getString("userid"));
        info.put("objectid", lock.getString("objectid"));
        info.put("entitykey", lock.getString("entitykey"));
        info.put("operationkey", lock.getString("operationkey"));
        return info;
    }

    /**
     * 加锁；已被锁定时返回 false
     */
    public static Boolean request(String objectId, String entityKey, String operationKey) {
        if (QueryServiceHelper.exists(LOCK_ENTITY, lockFilter(objectId, entityKey, operationKey))) {
            return false;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
        lock.set("objectid", objectId);
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        // The holder is stored as the current user's id in string form, which getLockInfo returns
        // unchanged.
        lock.set("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        SaveServiceHelper.save(new DynamicObject[]{lock});
        // 并发加锁时可能插入多条记录：存在其他记录则撤回本条，保证只有一方持有锁
        if (QueryServiceHelper.query(LOCK_ENTITY, "id", lockFilter(objectId, entityKey, operationKey)).size() > 1) {
            // When two callers race, each may see both rows and both withdraw, so false does not
            // guarantee that anyone now holds the lock.
            DeleteServiceHelper.delete(LOCK_ENTITY, new QFilter("id", "=", lock.getPkValue()).toArray());
            return false;
        }
        return true;
    }

    public static boolean release(String objectId, String entityKey, String operationKey) {
        // userid is not compared, so any caller removes the lock; true only means at least one row
        // was deleted.
        return DeleteServiceHelper.delete(LOCK_ENTITY, lockFilter(objectId, entityKey, operationKey)) > 0;
    }

    private static QFilter[] lockFilter(String objectId, String entityKey, String operationKey) {
        // All three keys must match exactly; request, release and getLockInfo share this filter so
        // they address the same rows.
        QFilter filter = new QFilter("objectid", "=", objectId);
        filter.and("entitykey", "=", entityKey);
        filter.and("operationkey", "=", operationKey);
        return filter.toArray();
    }
}
