package kd.epm.far.common.common.cache;

/**
 * Key prefixes of the application's thread and global caches.
 */
public class CacheKey {
    public static final String BasePrefixString = "epm_far";
    public static final String PrefixString = BasePrefixString + "_";
    /** Thread cache key (after PrefixString) of the model remembered for the current user. */
    public static final String USERMEMORY_KEY = "usermemory_model";

    private CacheKey() {
    }
}
