// Stand-in for the host platform: server time; the date is the scenario's HostContext.now. Written from this project's calls.
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.HostContext;

public final class TimeServiceHelper {
    private TimeServiceHelper() {}

    /**
     * Gives the scenario's HostContext.now, not the live server clock the platform returns.
     */
    public static Date now() { return new Date(HostContext.now.getTime()); }

    /** A running millisecond clock (callers measure waits with it, so it must move). */
    public static long getTimeStamp() { return System.currentTimeMillis(); }
}
