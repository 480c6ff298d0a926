/* Stand-in for the host's MQ publisher. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void publishInDbTranscation(Object message);

    void close();
}
