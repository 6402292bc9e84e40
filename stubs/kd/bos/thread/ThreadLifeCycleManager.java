// Stand-in for the host platform: wraps tasks/executors so that work keeps the caller's RequestContext. Written from this project's calls.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {
    private ThreadLifeCycleManager() {}

    public static ExecutorService wrapExecutorService(ExecutorService executor) { return executor; }

    public static Runnable wrapRunnable(Runnable task) {
        RequestContext rc = RequestContext.get();
        return () -> {
            RequestContext.copyAndSet(rc);
            try { task.run(); } finally { RequestContext.remove(); }
        };
    }
}
