// Stand-in for the host platform: makes thread pools from real executors and runs one-off named background tasks. Written from this project's calls.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private static final Map<String, Future<?>> ONCE = new ConcurrentHashMap<>();
    private static final List<Future<?>> STARTED = new ArrayList<>();
    private static final List<Future<?>> POOLED = new ArrayList<>();
    private static final ExecutorService ONCE_POOL = Executors.newCachedThreadPool(daemonFactory("once"));

    private ThreadPools() {}

    static ThreadFactory daemonFactory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, daemonFactory(name)));
    }

    public static ThreadPool toThreadPool(ExecutorService executor, String name) { return new ThreadPool(executor); }

    /** Runs the task in the background unless a task of the same name is still running. */
    public static void executeOnce(String name, Runnable task) { once(name, task, null); }

    /** As executeOnce, under the caller's RequestContext. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) { once(name, task, RequestContext.get()); }

    private static synchronized void once(String name, Runnable task, RequestContext rc) {
        Future<?> running = ONCE.get(name);
        if (running != null && !running.isDone()) return;
        Future<?> f = ONCE_POOL.submit(rc == null ? task : ThreadPool.withContext(task, rc));
        ONCE.put(name, f);
        STARTED.add(f);
    }

    /** Host-side: a task submitted to a pool, so the runner can wait for it. */
    static synchronized <T> Future<T> track(Future<T> f) {
        STARTED.add(f);
        POOLED.add(f);
        return f;
    }

    /** Host-side: how many pool tasks (ThreadPool.execute/submit) were started so far. */
    public static synchronized int pooledCount() { return POOLED.size(); }

    /** Host-side: waits (up to timeoutMs in all) for the pool tasks started from index {@code from} on; one-off
     *  background tasks (executeOnce, e.g. a cache keep-alive loop) are left running. */
    public static void awaitPooled(int from, long timeoutMs) {
        List<Future<?>> list;
        synchronized (ThreadPools.class) { list = new ArrayList<>(POOLED.subList(Math.min(from, POOLED.size()), POOLED.size())); }
        long end = System.currentTimeMillis() + timeoutMs;
        for (Future<?> f : list) {
            try {
                f.get(Math.max(1L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // a failed or unfinished task is left as it is
            }
        }
    }

    /** Host-side: how many one-off tasks were started so far. */
    public static synchronized int startedCount() { return STARTED.size(); }

    /** Host-side: waits (up to timeoutMs in all) for the one-off tasks started from index {@code from} on. */
    public static void awaitStarted(int from, long timeoutMs) {
        List<Future<?>> list;
        synchronized (ThreadPools.class) { list = new ArrayList<>(STARTED.subList(Math.min(from, STARTED.size()), STARTED.size())); }
        long end = System.currentTimeMillis() + timeoutMs;
        for (Future<?> f : list) {
            try {
                f.get(Math.max(1L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // a failed or unfinished task is left as it is
            }
        }
    }
}
