// Stand-in for another app's batch-task framework: collects events and publishes each to the task's queue, where the registered consumer runs it. Written from this project's calls.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.host.Journal;
import kd.bos.mq.MessagePublisher;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchBizConsumer;

public class BatchTask {
    private static final AtomicLong IDS = new AtomicLong();

    private final String name;
    private final String calcId;
    private String queueName;
    private Class<?> bizClass;
    private final List<Map<String, Object>> events = new ArrayList<>();

    private BatchTask(String name) {
        this.name = name;
        this.calcId = name + "-" + IDS.incrementAndGet();
    }

    public static BatchTask create(String name) { return new BatchTask(name); }

    public String getCalcId() { return calcId; }

    public void setQueueName(String queueName) { this.queueName = queueName; }

    public void registBizClass(Class<?> bizClass) { this.bizClass = bizClass; }

    public void addEvent(Map<String, Object> params) { events.add(params); }

    /** Publishes every event; a queue without a registered consumer gets the framework's own one. */
    public void startTask() {
        Journal.add("batchtask", name + " start, " + events.size() + " event(s)");
        int i = 0;
        for (Map<String, Object> params : events) {
            Map<String, Object> body = new HashMap<>();
            body.put(BatchBizConsumer.BIZ_CLASS, bizClass.getName());
            body.put(BatchBizConsumer.CALC_ID, calcId);
            body.put(BatchBizConsumer.PARAMS, params);
            if (!MessagePublisher.publish(queueName, body)) {
                BatchBizConsumer.onMessage(body, calcId + "#" + (++i), false, null, null);
            }
        }
    }

    public void terminate() {
        Journal.add("batchtask", name + " end");
        events.clear();
    }
}
