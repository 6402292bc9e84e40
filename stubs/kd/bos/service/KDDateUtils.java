// Stand-in for the host platform: the current date, from HostContext. Written from this project's calls.
package kd.bos.service;

import java.util.Date;

import kd.bos.host.HostContext;

public final class KDDateUtils {
    private KDDateUtils() {}

    /**
     * Gives the scenario's HostContext.now, not the live clock the platform reads.
     */
    public static Date now() { return new Date(HostContext.now.getTime()); }
}
