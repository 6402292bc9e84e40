// Stand-in for the host platform: a logger; prints to stderr only when -Dhost.debug=true. Written from this project's calls.
package kd.bos.logging;

public interface Log {
    void log(String level, String msg, Throwable t);

    default boolean isDebugEnabled() { return Boolean.getBoolean("host.debug"); }

    default void debug(String msg) { log("DEBUG", msg, null); }
    default void info(String msg) { log("INFO", msg, null); }
    default void info(String msg, Object... args) { log("INFO", LogFactory.format(msg, args), LogFactory.thrown(args)); }
    default void warn(String msg) { log("WARN", msg, null); }
    default void warn(String msg, Throwable t) { log("WARN", msg, t); }
    default void error(String msg) { log("ERROR", msg, null); }
    default void error(String msg, Throwable t) { log("ERROR", msg, t); }
    default void error(Throwable t) { log("ERROR", String.valueOf(t), t); }
}
