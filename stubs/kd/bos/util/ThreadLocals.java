// Stand-in for the host platform: makes thread-locals. Written from this project's calls.
package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {
    private ThreadLocals() {}

    public static <T> ThreadLocal<T> create() { return new ThreadLocal<>(); }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) { return ThreadLocal.withInitial(initial); }
}
