// Stand-in for the host platform: a bill's parameters, read from HostContext.params under the form id. Written from this project's calls.
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostContext;
import kd.bos.host.Store;

public final class ParameterReader {
    private ParameterReader() {}

    public static DynamicObject getBillParameter(String formId) {
        Object v = HostContext.params.get(formId);
        JSONObject json = new JSONObject();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) json.put(String.valueOf(e.getKey()), e.getValue());
        }
        return Store.fromJson(formId + "_param", json);
    }
}
