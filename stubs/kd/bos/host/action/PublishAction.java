// Stand-in for the host platform: runner step {"publish": queue, "message": {...}}: hands the message to the queue's registered consumer. Written from this project's calls.
package kd.bos.host.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;
import kd.bos.mq.MessagePublisher;

public class PublishAction implements Action {
    @Override
    public void run(JSONObject step) throws Exception {
        String queue = step.getString("publish");
        Object message = step.get("message");
        boolean delivered = MessagePublisher.publish(queue, message);
        Journal.add("publish", queue + (delivered ? " delivered" : ": no consumer registered"));
    }
}
