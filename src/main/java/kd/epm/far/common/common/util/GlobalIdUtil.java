package kd.epm.far.common.common.util;

import kd.bos.servicehelper.DBServiceHelper;

public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    /** A new id, unique across all entities. */
    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}
