// Stand-in for the host platform: a thread pool over a real executor; tasks run under the submitter's RequestContext. Written from this project's calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    static Runnable withContext(Runnable task, RequestContext rc) {
        return () -> {
            RequestContext.copyAndSet(rc);
            try { task.run(); } finally { RequestContext.remove(); }
        };
    }

    static <T> Callable<T> withContext(Callable<T> task, RequestContext rc) {
        return () -> {
            RequestContext.copyAndSet(rc);
            try { return task.call(); } finally { RequestContext.remove(); }
        };
    }

    public void execute(Runnable task) {
        Runnable r = withContext(task, RequestContext.get());
        ThreadPools.track(executor.submit(() -> {
            try {
                r.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace(); // an uncaught worker error is logged by the host
                throw e;
            }
        }));
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext rc) { return ThreadPools.track(executor.submit(withContext(task, rc))); }
}
