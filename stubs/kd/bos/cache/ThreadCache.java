// Stand-in for the host platform: a per-thread map cache. Written from this project's calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {}

    public static Object get(Object key) { return MAP.get().get(key); }

    public static void put(Object key, Object value) { MAP.get().put(key, value); }

    public static void remove(Object key) { MAP.get().remove(key); }

    /** Host side: a request ends; its thread's cache is dropped. */
    public static void clear() { MAP.get().clear(); }
}
