// Stand-in for the host platform: a queue consumer. Written from this project's calls.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
