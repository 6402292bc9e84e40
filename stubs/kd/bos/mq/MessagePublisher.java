// Stand-in for the host platform: publishing to a queue calls the consumer registered (kind consumer) for it, in process. Written from this project's calls.
package kd.bos.mq;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.host.Journal;
import kd.bos.host.Registry;

public final class MessagePublisher {
    private static final AtomicLong IDS = new AtomicLong();

    private MessagePublisher() {}

    /** Delivers the message to the queue's registered consumers; false when none is registered. */
    public static boolean publish(String queue, Object body) {
        String messageId = queue + "#" + IDS.incrementAndGet();
        Journal.add("mq", "publish " + messageId);
        List<MessageConsumer> consumers = Registry.create("consumer", queue);
        if (consumers.isEmpty()) return false;
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) { Journal.add("mq", "ack " + id); }
            public void discard(String id) { Journal.add("mq", "discard " + id); }
        };
        // Consumers run at once on the publishing thread, resend is always false, and ack or
        // discard are only journaled. A message broker delivers asynchronously and may send a
        // message again if it was not acknowledged.
        for (MessageConsumer c : consumers) c.onMessage(body, messageId, false, acker);
        return true;
    }
}
