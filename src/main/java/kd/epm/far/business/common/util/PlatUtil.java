/*
 * Runs an action in a new transaction, marks that transaction for rollback on any RuntimeException
 * and rethrows it; try-with-resources closes the handle in both cases.
 */
package kd.epm.far.business.common.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 平台能力的简单封装
 */
public class PlatUtil {

    /**
     * 在新事务中执行；抛出异常时回滚并原样抛出
     */
    public static void executeWithTXNew(Consumer<TXHandle> action) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                action.accept(tx);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
