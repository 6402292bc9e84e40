// Stand-in for the host platform: runner step {"call": "cloud/app/Service", "method": m, "args": [...]}: calls the service as DispatchServiceHelper does and records the answer. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CallAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String key = step.getString("call");
        String method = step.getString("method");
        JSONArray args = step.getJSONArray("args");
        Object[] a = args == null ? new Object[0] : args.toArray();
        try {
            Object result = DispatchServiceHelper.call(key, method, a);
            Journal.add("call", key + "." + method + " -> " + DispatchServiceHelper.text(result));
        } catch (RuntimeException e) {
            Journal.add("call", key + "." + method + " failed: " + e);
        }
    }
}
