// Stand-in of the host platform: clears the permission caches.
package kd.bos.permission.cache;

public class CacheMrg {

    public static void clearAllCache() {
        UserHasPermDimObjCache.CACHE.clear();
    }
}
