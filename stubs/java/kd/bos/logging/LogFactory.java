/*
 * Stand-in for the host platform: loggers that write to standard error. "{}" placeholders are
 * filled from the arguments; a trailing Throwable prints its stack trace. Debug lines are written
 * only when the system property perm.debug is set.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args) {
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            Throwable thrown = null;
            for (Object arg : args) {
                int at = sb.indexOf("{}");
                if (arg instanceof Throwable && at < 0) {
                    thrown = (Throwable) arg;
                } else if (at >= 0) {
                    sb.replace(at, at + 2, String.valueOf(arg));
                }
            }
            System.err.println(level + " [" + name + "] " + sb);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }

        public void debug(String msg, Object... args) {
            if (System.getProperty("perm.debug") != null) {
                write("DEBUG", msg, args);
            }
        }

        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), new Object[]{t});
        }

        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }
    }
}
