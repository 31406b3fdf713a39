/*
 * Keeps one remembered model per user and app sign in the far_usermemory entity. saveUserMemory
 * first checks for a row matching the user, the model and the app sign, and does nothing if one
 * exists. Otherwise saveOrUpdateUserMemory looks for any row of that user and app sign: if found,
 * it updates that row's model and modify date, and if not, it inserts a new row.
 */
package kd.epm.far.formplugin.common.usermemory;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserMemoryUtil {

    public static void saveUserMemory(long modifier,Long newModelId, String appSign) {
        // An exact match means the remembered model is already newModelId, so nothing is written
        // and modifydate keeps its old value.
        boolean existUserMemory = existUserMemory(modifier, newModelId, appSign);
        if (!existUserMemory) {
            saveOrUpdateUserMemory(modifier, newModelId, appSign);
        }

    }

    /**
     * 查询用户默认模型是否存在
     * 
     * @param modifier
     * @param newModelId
     * @param appSign
     * @return
     */
    private static boolean existUserMemory(long modifier,Long newModelId, String appSign) {
        QFilter[] filters = { new QFilter("modifier", "=", modifier),
                new QFilter("modelid", "=", newModelId),
                new QFilter("appsign", "=", appSign) };
        boolean existUserMemory = QueryServiceHelper.exists("far_usermemory", filters);
        return existUserMemory;
    }

    private static void saveOrUpdateUserMemory(long modifier,Long newModelId, String appSign) {

        QFilter[] userFilters = { new QFilter("modifier", "=", modifier),
                new QFilter("appsign", "=", appSign) };
        // This check leaves out modelid, so a row that remembers a different model is found here
        // and overwritten rather than duplicated.
        boolean userFilterExist = QueryServiceHelper.exists("far_usermemory", userFilters);
        Date modiferdate = TimeServiceHelper.now();

        if (userFilterExist) {
            DynamicObject userMemory = BusinessDataServiceHelper.loadSingle("far_usermemory",
                    userFilters);
            // Only modelid and modifydate change; modifier and appsign already equal the filter
            // values used to load the row.
            userMemory.set("modelid", newModelId);
            userMemory.set("modifydate", modiferdate);
            SaveServiceHelper.update(new DynamicObject[] { userMemory });

        } else {
            // A new row needs all four fields set, with modifydate taken from the server time read
            // above.
            DynamicObject userMemory = BusinessDataServiceHelper.newDynamicObject("far_usermemory");
            userMemory.set("modelid", newModelId);
            userMemory.set("appsign", appSign);
            userMemory.set("modifier", modifier);
            userMemory.set("modifydate", modiferdate);
            SaveServiceHelper.save(new DynamicObject[] { userMemory });
        }

    }
}
