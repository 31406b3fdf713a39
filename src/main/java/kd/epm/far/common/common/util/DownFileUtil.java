package kd.epm.far.common.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.far.common.common.cache.GlobalCacheServiceHelper;

/**
 * Marks temporary file urls as downloadable, remembering the form (and permission item) the
 * download was made from. Marks are kept in the common global cache.
 */
public class DownFileUtil {
    public static final String KEY_PREFIX = "downloadauth_";

    private DownFileUtil() {
    }

    public static void authorizedDownLoadFileUrl4CM(String url, String entityId) {
        authorize(url, entityId, null);
    }

    public static void authorizedDownLoadFileUrl4Far(String url, String entityId, String permItemId) {
        authorize(url, entityId, permItemId);
    }

    private static void authorize(String url, String entityId, String permItemId) {
        Map<String, String> auth = new HashMap<>(4);
        auth.put("entity", entityId);
        auth.put("permitem", permItemId);
        GlobalCacheServiceHelper.getCommonCache().put(KEY_PREFIX + url, auth);
    }
}
