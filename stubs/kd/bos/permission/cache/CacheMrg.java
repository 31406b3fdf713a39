// Stand-in of the host platform: clears the permission caches; the stand-in's permission answers are read from
// the store each time, so there is nothing to clear.
package kd.bos.permission.cache;

public class CacheMrg {

    public static void clearAllCache() {
    }
}
