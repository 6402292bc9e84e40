// Stand-in for the host platform: hands out loggers that stay silent unless -Dhost.debug=true. Written from this project's calls.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {}

    public static Log getLog(Class<?> cls) { return getLog(cls.getName()); }

    public static Log getLog(String name) {
        return (level, msg, t) -> {
            if (!Boolean.getBoolean("host.debug")) return;
            System.err.println("[" + level + "] " + name + ": " + msg);
            if (t != null) t.printStackTrace();
        };
    }

    /** Replaces each {} with the next argument. */
    static String format(String msg, Object... args) {
        if (msg == null || args == null) return msg;
        StringBuilder sb = new StringBuilder();
        int from = 0, i = 0, at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    static Throwable thrown(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
