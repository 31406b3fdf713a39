package kd.epm.far.common.common.log;

import kd.bos.logging.LogFactory;

public class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }

    /**
     * watch asks for the platform's watched (monitored) log; this logger writes every message to
     * the platform log either way.
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return getWatchLogInstance(clazz);
    }
}
