/*
 * Null-tolerant emptiness check: a null collection counts as empty, so callers need no separate
 * null test.
 */
package kd.epm.far.common.common.util;

import java.util.Collection;

public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
