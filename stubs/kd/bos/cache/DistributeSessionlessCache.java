// Stand-in for the host platform: the shared cache of one region, a map with optional expiry (seconds). Written from this project's calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each region's keys only in this process's memory and drops an expired key only when it is
 * next read, so unlike the platform's distributed cache nothing is shared between servers.
 */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();


    private boolean live(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            values.remove(key);
            expiry.remove(key);
        }
        return values.containsKey(key);
    }

    public void put(String key, Object value) {
        if (value == null) { remove(key); return; }
        values.put(key, value);
        expiry.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        if (timeoutSeconds > 0) expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) { return live(key) ? (T) values.get(key) : null; }

    public boolean contains(String key) { return live(key); }

    public void remove(String key) { values.remove(key); expiry.remove(key); }

    /** Host-side: the live keys and values, sorted by key. */
    public Map<String, Object> entries() {
        Map<String, Object> out = new java.util.TreeMap<>();
        for (String k : values.keySet()) if (live(k)) out.put(k, values.get(k));
        return out;
    }

    /** Host-side: forgets every key of the region. */
    public void clear() { values.clear(); expiry.clear(); }

    public synchronized long incrBy(String key, long delta) {
        Object old = get(key);
        long v = (old == null ? 0L : Long.parseLong(old.toString().trim())) + delta;
        values.put(key, String.valueOf(v));
        return v;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> hash(String key, boolean create) {
        if (!live(key) && create) values.put(key, new ConcurrentHashMap<String, Object>());
        Object o = values.get(key);
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /** Hash entry: key -> field -> value. */
    public void put(String key, String field, Object value, int timeoutSeconds) {
        hash(key, true).put(field, value);
        if (timeoutSeconds > 0) expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public boolean contains(String key, String field) {
        Map<String, Object> h = hash(key, false);
        return h != null && h.containsKey(field);
    }
}
