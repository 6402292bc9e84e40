// Stand-in for the host platform: runner step {"fire": number, "entity": e, "ids": [...], "params": {...}}: fires the business event to its registered subscribers and records their answers. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.host.Journal;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class FireAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String number = step.getString("fire");
        Object params = step.containsKey("source") ? step.get("source") : step.get("params");
        String source = params == null ? null : params instanceof String ? (String) params : JSONObject.toJSONString(params);
        String entity = step.getString("entity");
        KDBizEvent event;
        if (entity != null || step.containsKey("ids")) {
            List<String> keys = new ArrayList<>();
            JSONArray ids = step.getJSONArray("ids");
            if (ids != null) for (Object id : ids) keys.add(String.valueOf(id));
            event = new EntityEvent(number, source, entity, keys);
        } else {
            event = new KDBizEvent(number, source);
        }
        List<Object> results = EventServiceHelper.dispatch(event);
        Journal.add("fire", number + " -> " + DispatchServiceHelper.text(results));
    }
}
