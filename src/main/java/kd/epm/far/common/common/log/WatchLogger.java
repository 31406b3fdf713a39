/*
 * Forwards info and error messages unchanged to the platform Log it wraps. Instances come from
 * BcmLogFactory, through the package-private constructor.
 */
package kd.epm.far.common.common.log;

import kd.bos.logging.Log;

/**
 * Logger of the application's plug-ins, writing through the platform log.
 */
public class WatchLogger {
    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(Throwable e) {
        log.error(e);
    }

    public void error(String message, Throwable e) {
        log.error(message, e);
    }
}
