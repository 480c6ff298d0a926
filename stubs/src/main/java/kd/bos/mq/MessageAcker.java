/* Stand-in for the host's acknowledgement of a delivered message. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
