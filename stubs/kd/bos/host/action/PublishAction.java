// Stand-in for the host platform: runner step {"publish": queue, "message": {...}}: hands the message, decoded as the MQ decodes it (objects carrying "_entity" become data entities, other objects maps, arrays lists, whole numbers Long), to the queue's registered consumer. Written from this project's calls.
package kd.bos.host.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mq.MessagePublisher;

public class PublishAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String queue = step.getString("publish");
        Object message = decode(step.get("message"));
        boolean delivered = MessagePublisher.publish(queue, message);
        Journal.add("publish", queue + (delivered ? " delivered" : ": no consumer registered"));
    }

    private static Object decode(Object v) {
        if (v instanceof Integer n) return n.longValue();
        if (v instanceof JSONArray a) {
            List<Object> out = new ArrayList<>(a.size());
            for (Object o : a) out.add(decode(o));
            return out;
        }
        if (v instanceof JSONObject j) {
            if (j.containsKey("_entity")) return Store.fromJson(j.getString("_entity"), j);
            Map<String, Object> out = new HashMap<>();
            j.forEach((k, x) -> out.put(k, decode(x)));
            return out;
        }
        return v;
    }
}
