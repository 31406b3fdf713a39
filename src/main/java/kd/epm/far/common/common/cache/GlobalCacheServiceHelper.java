package kd.epm.far.common.common.cache;

/**
 * The application's global caches, shared by all pages of this process.
 */
public class GlobalCacheServiceHelper {
    private static final LocalCache COMMON_CACHE = new LocalCache("common");
    private static final LocalCache DIM_MEMBER_CACHE = new LocalCache("dimmember");

    private GlobalCacheServiceHelper() {
    }

    public static LocalCache getCommonCache() {
        return COMMON_CACHE;
    }

    /** Cache of dimension member trees, keyed by model, dimension and purpose. */
    public static LocalCache getDimMemberCache() {
        return DIM_MEMBER_CACHE;
    }
}
