// Stand-in for the host platform: runner step {"showBill": true, "fields": [names]}: records the bill the current form holds (header and entry rows; references by number or #id; only the named fields when "fields" is given). Written from this project's calls.
package kd.bos.host.action;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Journal;

public class ShowBillAction implements Action {
    @Override
    public void run(JSONObject step) {
        DynamicObject bill = FormActions.current().getModel().getDataEntity();
        JSONArray fields = step.getJSONArray("fields");
        Journal.add("bill", JSON.toJSONString(json(bill, fields == null ? null : new java.util.HashSet<>(fields.toJavaList(String.class))),
                SerializerFeature.WriteMapNullValue));
    }

    private static JSONObject json(DynamicObject d, java.util.Set<String> only) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : d.valueMap().entrySet()) {
            Object v = e.getValue();
            if (only != null && !only.contains(e.getKey()) && !(v instanceof DynamicObjectCollection)) continue;
            if (v instanceof DynamicObjectCollection rows) {
                JSONArray a = new JSONArray();
                for (DynamicObject r : rows) a.add(json(r, only));
                o.put(e.getKey(), a);
            } else if (v == null || v instanceof Boolean || v instanceof String || v instanceof Long || v instanceof Integer) {
                o.put(e.getKey(), v);
            } else {
                o.put(e.getKey(), FormText.of(v));
            }
        }
        return o;
    }
}
