package kd.bos.logging;

/** Stand-in for the Cosmic platform's logger. */
public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);

    void warn(Throwable e);
}
