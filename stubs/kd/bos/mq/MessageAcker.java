// Stand-in for the host platform: how a consumer acknowledges a message. Written from this project's calls.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
