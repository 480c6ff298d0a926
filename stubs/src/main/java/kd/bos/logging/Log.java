/* Stand-in for the host's logger. */
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
