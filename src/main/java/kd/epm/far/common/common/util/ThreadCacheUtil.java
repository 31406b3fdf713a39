package kd.epm.far.common.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.epm.far.common.common.cache.CacheKey;

/**
 * Values kept in the thread cache for code that runs later in the same request.
 */
public class ThreadCacheUtil {
    public static final String CURRENT_APPID = CacheKey.PrefixString + "currentAppId";

    private ThreadCacheUtil() {
    }

    /** Keeps the app number of the view's form; nothing happens without a view or app. */
    public static void putCurrentAppId(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return;
        }
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null && !appId.isEmpty()) {
            ThreadCache.put(CURRENT_APPID, appId);
        }
    }
}
