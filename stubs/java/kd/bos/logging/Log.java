/*
 * Stand-in for the host platform: the logger interface.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);
}
