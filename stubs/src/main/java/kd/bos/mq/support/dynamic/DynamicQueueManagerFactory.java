/* Stand-in for the host's dynamic queue manager factory. */
package kd.bos.mq.support.dynamic;

public class DynamicQueueManagerFactory {
    public static DynamicQueueManager get(String region) {
        return new DynamicQueueManager(region);
    }
}
