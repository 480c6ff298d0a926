/* Stand-in for the host's dynamic queue manager of one region. */
package kd.bos.mq.support.dynamic;

import kd.bos.mq.MQFactory;
import kd.bos.mq.config.QueueDef;

public class DynamicQueueManager {
    private final String region;

    DynamicQueueManager(String region) {
        this.region = region;
    }

    public QueueDef getQueueDef(String queue) {
        return MQFactory.get().getQueueDef(region, queue);
    }

    public void add(QueueDef queueDef, boolean override) {
        MQFactory.get().declare(region, queueDef);
    }
}
