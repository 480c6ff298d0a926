/*
 * Stand-in for the host's MQ: an in-process broker. Queues are declared per region, with the
 * consumer the host registers at start or dynamically without one. A published message goes to
 * the queue's consumer at once (in a transaction too: the stand-in runs no deferred commit). A
 * message that is neither acked nor discarded is delivered again, marked as resent, up to
 * MAX_DELIVERIES times; a message to a queue with no consumer stays in the queue.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.mq.config.QueueDef;

public class MQFactory {
    private static final int MAX_DELIVERIES = 3;
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();

    private static class Queue {
        final QueueDef def;
        MessageConsumer consumer;
        final List<Object> pending = new ArrayList<>();

        Queue(QueueDef def) {
            this.def = def;
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    private static String key(String region, String queue) {
        return region + "/" + queue;
    }

    /** The host's queue configuration: a queue of a region and the consumer it delivers to. */
    public void registerConsumer(String region, String queue, MessageConsumer consumer) {
        QueueDef def = new QueueDef();
        def.setName(queue);
        declare(region, def);
        queues.get(key(region, queue)).consumer = consumer;
    }

    public QueueDef getQueueDef(String region, String queue) {
        Queue q = queues.get(key(region, queue));
        return q == null ? null : q.def;
    }

    public void declare(String region, QueueDef def) {
        queues.putIfAbsent(key(region, def.getName()), new Queue(def));
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                deliver(region, queue, message);
            }

            public void publishInDbTranscation(Object message) {
                deliver(region, queue, message);
            }

            public void close() {
            }
        };
    }

    private void deliver(String region, String queue, Object message) {
        Queue q = queues.get(key(region, queue));
        if (q == null) {
            throw new KDException("queue " + queue + " of region " + region + " is not defined");
        }
        if (q.consumer == null) {
            q.pending.add(message);
            return;
        }
        String messageId = UUID.randomUUID().toString();
        boolean[] settled = new boolean[1];
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) {
                settled[0] = true;
            }

            public void discard(String id) {
                settled[0] = true;
            }
        };
        for (int delivery = 0; delivery < MAX_DELIVERIES && !settled[0]; delivery++) {
            q.consumer.onMessage(message, messageId, delivery > 0, acker);
        }
    }
}
