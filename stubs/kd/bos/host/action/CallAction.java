// Stand-in for the host platform: runner step {"call": "cloud/app/Service", "method": m, "args": [...]}: calls the service as DispatchServiceHelper does and records the answer; {"call": "cloud/app/Branch", "param": {...}, "sets": [keys]} runs a distributed-transaction branch as the host does. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;
import kd.bos.host.Registry;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CallAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String key = step.getString("call");
        if (step.containsKey("param")) {
            branch(key, step.getJSONObject("param"), step.getJSONArray("sets"));
            return;
        }
        String method = step.getString("method");
        JSONArray args = step.getJSONArray("args");
        Object[] a = args == null ? new Object[0] : args.toArray();
        for (int i = 0; i < a.length; i++) a[i] = DispatchServiceHelper.longs(a[i]);
        try {
            Object result = DispatchServiceHelper.call(key, method, a);
            Journal.add("call", key + "." + method + " -> " + DispatchServiceHelper.text(result));
        } catch (RuntimeException e) {
            Journal.add("call", key + "." + method + " failed: " + e);
        }
    }

    /** The branch registered as service key gets a CommonParam: JSON arrays as lists (as sets for the keys listed in sets), whole numbers as Long; null param gives null. */
    private static void branch(String key, JSONObject json, JSONArray sets) throws Exception {
        CommonParam param = null;
        if (json != null) {
            param = new CommonParam();
            for (Map.Entry<String, Object> e : json.entrySet()) {
                Object v = DispatchServiceHelper.longs(e.getValue());
                if (v instanceof JSONArray a) v = sets != null && sets.contains(e.getKey()) ? new LinkedHashSet<>(a) : new ArrayList<>(a);
                param.put(e.getKey(), v);
            }
        }
        List<String> classes = Registry.classes("service", key);
        if (classes.isEmpty()) throw new IllegalStateException("no branch registered for " + key);
        String[] parts = key.split("/");
        try {
            DtxResponse resp = EventualConsistencyService.runBranch(parts[0], parts[1], classes.get(0), param);
            Journal.add("call", key + " -> " + resp);
        } catch (Exception e) {
            e.printStackTrace();
            Journal.add("call", key + " failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
