// Stand-in of the host platform: transactions over the store; a rolled back one restores it.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        return begin();
    }

    public static TXHandle required(String name) {
        return begin();
    }

    /** The store has no isolation, so a new transaction nests like a joined one. */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        return new TXHandle(depth == 0 ? Store.snapshot() : null, () -> DEPTH.set(DEPTH.get() - 1));
    }
}
