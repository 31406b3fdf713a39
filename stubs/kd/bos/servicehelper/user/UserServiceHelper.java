// Stand-in of the host platform: user information, from the bos_user rows of the store
// (the current user's name comes from the settings when the store has no row for it).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Settings;
import kd.bos.standin.Store;

public class UserServiceHelper {

    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            user.values().forEach((k, v) -> info.put(k, v == null ? null : v instanceof Number ? v : v.toString()));
        } else if (userId == Settings.userId()) {
            info.put("name", Settings.userName());
        }
        return info;
    }
}
