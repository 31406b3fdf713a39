// Stand-in of the host platform: id generation.
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
