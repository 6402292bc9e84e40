// Stand-in for the host platform: app parameters, read from the scenario's HostContext.params. Written from this project's calls.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.HostContext;

/**
 * HostContext.params holds plain key/values (for every app), and optionally, under an app id, a map of that app's
 * key/values, which may in turn hold, under an org id, that org's key/values. The most specific value wins.
 */
public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {}

    public static Map<String, Object> loadAppParameterFromCache(AppParam p) {
        Map<String, Object> out = new HashMap<>();
        putPlain(out, HostContext.params);
        Object app = p == null || p.getAppId() == null ? null : HostContext.params.get(p.getAppId());
        if (app instanceof Map) {
            Map<?, ?> appMap = (Map<?, ?>) app;
            putPlain(out, appMap);
            Object org = p.getOrgId() == null ? null : appMap.get(String.valueOf(p.getOrgId()));
            if (org instanceof Map) putPlain(out, (Map<?, ?>) org);
        }
        return out;
    }

    public static Object loadAppParameterFromCache(AppParam p, String key) {
        return loadAppParameterFromCache(p).get(key);
    }

    private static void putPlain(Map<String, Object> out, Map<?, ?> from) {
        if (from == null) return;
        for (Map.Entry<?, ?> e : from.entrySet()) {
            if (!(e.getValue() instanceof Map)) out.put(String.valueOf(e.getKey()), e.getValue());
        }
    }
}
