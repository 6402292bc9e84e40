// Stand-in for the host platform: the scenario's current user, org, date and system parameters. Written from this project's calls.
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class HostContext {
    public static long userId = 1L;
    public static long orgId = 1L;
    public static Date now = new Date();
    public static Map<String, Object> params = new HashMap<>();

    private HostContext() {}

    public static void reset() {
        userId = 1L;
        orgId = 1L;
        now = new Date();
        params = new HashMap<>();
    }
}
