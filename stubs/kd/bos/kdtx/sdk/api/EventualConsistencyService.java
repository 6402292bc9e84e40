// Stand-in for the host platform: an eventual-consistency branch; the host runs a branch registered in an operation's transaction when it commits, in process. Written from this project's calls.
package kd.bos.kdtx.sdk.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    /** Branches registered in the operation transactions open on this thread, innermost last. */
    private static final ThreadLocal<Deque<List<Runnable>>> PENDING = ThreadLocal.withInitial(ArrayDeque::new);

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;

    /**
     * Host side: runs the branch {@code serviceClass} of app {@code cloud/app} with {@code param}. The class is the
     * named one when it is on the class path (this project's branches), else the one registered as kind
     * {@code service} under {@code cloud/app/<simple class name>} (other apps' stand-ins). Recorded in the Journal.
     */
    public static DtxResponse runBranch(String cloud, String app, String serviceClass, Object param) throws Exception {
        String simple = serviceClass.substring(serviceClass.lastIndexOf('.') + 1);
        Class<?> cls;
        try {
            cls = Class.forName(serviceClass);
        } catch (ClassNotFoundException e) {
            List<String> reg = Registry.classes("service", cloud + "/" + app + "/" + simple);
            if (reg.isEmpty()) throw new IllegalStateException("no distributed-transaction branch " + serviceClass);
            cls = Class.forName(reg.get(0));
        }
        Journal.add("dtx", cloud + "/" + app + "/" + simple + " " + param);
        DtxResponse resp;
        try {
            resp = ((EventualConsistencyService) cls.getDeclaredConstructor().newInstance()).execute(param, null);
        } catch (Exception e) {
            Journal.add("dtx", simple + " failed: " + e);
            throw e;
        }
        if (resp != null) Journal.add("dtx", simple + " -> " + resp);
        return resp;
    }

    /** Host side: a branch registered inside an operation's transaction waits for its commit; elsewhere it runs at once. */
    public static void afterCommit(Runnable branch) {
        Deque<List<Runnable>> open = PENDING.get();
        if (open.isEmpty()) branch.run();
        else open.peek().add(branch);
    }

    /** Host side: an operation's transaction begins. */
    public static void beginTransaction() {
        PENDING.get().push(new ArrayList<>());
    }

    /** Host side: the transaction ends; its branches run when it commits and are dropped when it rolls back. */
    public static void endTransaction(boolean commit) {
        List<Runnable> branches = PENDING.get().pop();
        if (commit) branches.forEach(Runnable::run);
    }
}
