// Stand-in of the host platform: id generation.
package kd.bos.id;

import kd.bos.standin.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }
}
