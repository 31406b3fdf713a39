// Stand-in of the host platform: loggers writing warnings and errors to standard error.
package kd.bos.logging;

/**
 * Loggers here drop debug and info, report both disabled, and print warnings and errors to
 * standard error instead of the platform's configured log.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void print(String level, String msg, Throwable t) {
                System.err.println(level + " " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }

            @Override
            public void debug(String msg) {
            }

            @Override
            public void info(String msg) {
            }

            @Override
            public void warn(String msg) {
                print("WARN", msg, null);
            }

            @Override
            public void warn(String msg, Throwable t) {
                print("WARN", msg, t);
            }

            @Override
            public void error(String msg) {
                print("ERROR", msg, null);
            }

            @Override
            public void error(String msg, Throwable t) {
                print("ERROR", msg, t);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t.getMessage()), t);
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
