// Stand-in of the host platform: a transaction; closing a handle marked for rollback restores the store.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Boolean> ROLLBACK = ThreadLocal.withInitial(() -> false);

    private final Object snapshot;
    private final Runnable onClose;

    TXHandle(Object snapshot, Runnable onClose) {
        this.snapshot = snapshot;
        this.onClose = onClose;
    }

    /** Marks the whole (outermost) transaction for rollback. */
    public void markRollback() {
        ROLLBACK.set(true);
    }

    @Override
    public void close() {
        onClose.run();
        if (snapshot != null) {
            if (ROLLBACK.get()) {
                Store.restore(snapshot);
            }
            ROLLBACK.set(false);
        }
    }
}
