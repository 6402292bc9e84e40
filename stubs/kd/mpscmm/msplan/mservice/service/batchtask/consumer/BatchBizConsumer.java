// Stand-in for another app's batch-task framework: runs one published event with the task's registered business class. Written from this project's calls.
package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import java.util.Map;

import kd.bos.host.Journal;
import kd.bos.logging.Log;
import kd.bos.mq.MessageAcker;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public final class BatchBizConsumer {
    public static final String BIZ_CLASS = "bizClass";
    public static final String CALC_ID = "calcId";
    public static final String PARAMS = "params";

    private BatchBizConsumer() {}

    public static void onMessage(Object body, String messageId, boolean resend, MessageAcker acker, Log logger) {
        Map<?, ?> msg = (Map<?, ?>) body;
        try {
            BatchTaskEvent event = (BatchTaskEvent) Class.forName((String) msg.get(BIZ_CLASS)).getDeclaredConstructor().newInstance();
            event.execute((Map<?, ?>) msg.get(PARAMS));
            Journal.add("batchtask", messageId + " done");
            if (acker != null) acker.ack(messageId);
        } catch (Exception e) {
            Journal.add("batchtask", messageId + " failed: " + e);
            if (logger != null) logger.error("batch event " + messageId + " failed", e);
            if (acker != null) acker.discard(messageId);
        }
    }
}
