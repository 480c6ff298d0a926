/*
 * Publishes messages to the platform queue named by a region and queue; each call opens a simple
 * publisher and closes it in a finally block. Most entry points run checkMessageSize, which only
 * logs, and then wrap the payload with wrapMessageMap into a map of traceId, region, queue and
 * body. The dynamic-queue variants first register the queue through createDynamicQueue if it is
 * unknown. The String-message overloads and the deprecated publishDynamicQueue send the payload as
 * given, without the wrapper map. Send failures are logged and rethrown as HRException, except in
 * publishDynamicQueue, which rethrows the original exception.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.hr.hbp.common.exception.HRException;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 消息发送
 */
@SdkInternal
public class HRProducerServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRProducerServiceHelper.class);

    /**
     * 发送消息:发送基础类型get和静态队列
     */
    public static void publish(String region, String queue, Object message) throws HRException {
        // An overload takes a String message, so a message whose static type is String binds to
        // that overload and is sent unwrapped; only other static types reach this wrapped path.
        publishBase(region, queue, message);
    }

    /**
     * 发送消息:发送基础类型get和动态队列
     * @deprecated 请使用 {@link #publishByDynamicQueue(String, String, Object)}替代
     */
    @Deprecated
    public static void publishDynamicQueue(String region, String queue, Object message) {
        // The queue is registered before the publisher is created, as in every dynamic variant.
        createDynamicQueue(region, queue);
        checkMessageSize(queue, message);
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            messagePublisher.publish(message);
        } catch (Exception ex) {
            LOG.error("publish message fail,queue:{}", queue, ex);
            throw ex;
        } finally {
            messagePublisher.close();
        }
    }

    /**
     * 发送消息:发送基础类型get和动态队列
     */
    public static void publishByDynamicQueue(String region, String queue, Object message) throws HRException {
        createDynamicQueue(region, queue);
        publishBase(region, queue, message);
    }

    /**
     * 静态队列，支持和事务一同提交
     */
    public static void publishSupportDbTrans(String region, String queue, Object message) throws HRException {
        // This overload targets a statically defined queue and always joins the current database
        // transaction.
        publishSupportDbTrans(region, queue, message, true);
    }

    /**
     * 动态队列，支持和事务一同提交
     */
    public static void publishIndbtrans(String region, String queue, Object message, boolean inDbTrans) throws HRException {
        createDynamicQueue(region, queue);
        publishSupportDbTrans(region, queue, message, inDbTrans);
    }

    /**
     * 常用的发送消息方法
     */
    private static void publishBase(String region, String queue, Object message) throws HRException {
        checkMessageSize(queue, message);
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            Map<String, Object> messageMap = wrapMessageMap(region, queue, message);
            messagePublisher.publish(messageMap);
        } catch (Exception ex) {
            LOG.error("publish message fail,queue:{}", queue, ex);
            throw new HRException(
                    ResManager.loadKDString("MQ消息发送异常。", "HRProducerServiceHelper_10", "hrmp-hbp-business", new Object[0]), ex);
        } finally {
            messagePublisher.close();
        }
    }

    private static void publishSupportDbTrans(String region, String queue, Object message, boolean inDbTrans) throws HRException{
        checkMessageSize(queue, message);
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            Map<String, Object> messageMap = wrapMessageMap(region, queue, message);
            if (inDbTrans) {
                // With inDbTrans, the message goes through the publisher's transactional method,
                // so its delivery is tied to the current database transaction; otherwise it is
                // sent immediately.
                messagePublisher.publishInDbTranscation(messageMap);
            } else {
                messagePublisher.publish(messageMap);
            }
        } catch (Exception ex) {
            LOG.error("publish message fail,queue:{}", queue, ex);
            throw new HRException(
                    ResManager.loadKDString("MQ消息发送异常。", "HRProducerServiceHelper_10", "hrmp-hbp-business", new Object[0]), ex);
        } finally {
            messagePublisher.close();
        }
    }

    private static Map<String, Object> wrapMessageMap(String region, String queue, Object message) {
        Map<String, Object> messageMap = Maps.newHashMapWithExpectedSize(4);
        // The current request's trace id is copied into every wrapped message.
        messageMap.put("traceId", RequestContext.get().getTraceId());
        messageMap.put("_region", region);
        messageMap.put("_queue", queue);
        messageMap.put("body", message);
        return messageMap;
    }

    /**
     * 构建发送的消息map
     */
    public static Map<String, Object> wrapMessageTypeMap(String type, Object message){
        Map<String, Object> messageMap = Maps.newHashMapWithExpectedSize(2);
        messageMap.put("type", type);
        messageMap.put("body", message);
        return messageMap;
    }

    private static void createDynamicQueue(String region, String queue) {
        DynamicQueueManager dynamicQueueManager = DynamicQueueManagerFactory.get(region);
        QueueDef queueDef = dynamicQueueManager.getQueueDef(queue);

        // 动态队列
        if (null == queueDef){
            QueueDef queueDefNew = new QueueDef();
            queueDefNew.setName(queue);
            dynamicQueueManager.add(queueDefNew, false);
        }
    }

    /**
     * 发送自定义消息体
     */
    public static void publish(String queue, String message) throws Exception {
        // The region defaults to hr, and the String message is sent without the wrapper map.
        publish("hr", queue, message);
    }

    /**
     * 发送自定义消息体
     */
    public static void publish(String region, String queue, String message) throws Exception {
        checkMessageSize(queue, message);
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
        try {
            messagePublisher.publish(message);
        } catch (Exception ex) {
            LOG.error("publish message fail,queue:{}", queue, ex);
            throw new HRException(
                    ResManager.loadKDString("MQ消息发送异常。", "HRProducerServiceHelper_10", "hrmp-hbp-business", new Object[0]), ex);
        } finally {
            messagePublisher.close();
        }
    }

    /**
     * 消息序列化后大小超过1MB时打日志告警
     *
     * @param queue 队列名
     * @param message 消息体
     */
    private static void checkMessageSize(String queue, Object message) {
        if (null == message) {
            return;
        }

        int messageSize = HRBaseUtils.encode(message).length;
        // The limit is 1024 × 1024 = 1,048,576 encoded bytes. A larger message is only logged and
        // is still sent, and a null message skips encoding.
        if (messageSize > 1024 * 1024) {
            LOG.warn("Message size exceeds 1MB, queue: {}, size: {} bytes", queue, messageSize);
        }
    }
}
