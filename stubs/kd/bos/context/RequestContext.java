// Stand-in for the host platform: the current request's user/org, per thread, taken from HostContext. Written from this project's calls.
package kd.bos.context;

import kd.bos.host.HostContext;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            rc.currUserId = HostContext.userId;
            rc.orgId = HostContext.orgId;
        }
        return rc;
    }

    /** Sets a copy of the given context as this thread's context and returns it. */
    public static RequestContext copyAndSet(RequestContext src) {
        RequestContext rc = new RequestContext();
        RequestContext from = src == null ? get() : src;
        rc.currUserId = from.currUserId;
        rc.orgId = from.orgId;
        CURRENT.set(rc);
        return rc;
    }

    public static void remove() { CURRENT.remove(); }

    public long getCurrUserId() { return currUserId; }
    public long getOrgId() { return orgId; }
}
