package kd.epm.far.business.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Values shared across the pages of the analysis application (for example the home-page tab a user
 * selected last), kept in the application's cache.
 */
public class AppCacheServiceHelper {

    public static void put(String key, Object value) {
        AppCache.get(ApplicationTypeEnum.FAR.getAppnum()).put(key, value);
    }
}
