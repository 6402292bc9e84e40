// Stand-in for the host platform: a lock by key, held across threads of this process (one permit per key; a reentrant lock lets the holding thread in again). Written from this project's calls.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, Thread> OWNERS = new ConcurrentHashMap<>();

    private final String key;
    private final boolean reentrant;
    private volatile boolean held;
    private volatile boolean nested;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) { return new DLock(key, false); }

    public static DLock createReentrant(String key) { return new DLock(key, true); }

    public String getKey() { return key; }

    private Semaphore sem() { return LOCKS.computeIfAbsent(key, k -> new Semaphore(1)); }

    /** Takes the lock within waitMillis. */
    private synchronized boolean acquire(long waitMillis) {
        if (held) return true;
        if (reentrant && OWNERS.get(key) == Thread.currentThread()) {
            held = nested = true;
            return true;
        }
        try {
            held = sem().tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        if (held) OWNERS.put(key, Thread.currentThread());
        return held;
    }

    public boolean tryLock(long waitMillis) { return acquire(Math.max(0L, waitMillis)); }

    public synchronized void unlock() {
        if (!held) return;
        held = false;
        if (nested) {
            nested = false;
            return;
        }
        OWNERS.remove(key);
        sem().release();
    }

    @Override
    public void close() { unlock(); }
}
