/*
 * Base message-queue consumer that unwraps each incoming message, restores the sender's trace id
 * and runs three overridable hooks in order: before, consume, after. A message arrives either as a
 * plain object or as a map envelope; only a map with a non-empty "traceId" is unwrapped into body,
 * region and queue. The hooks run inside a metrics recorder, and any exception they throw marks
 * the metric as failed, is logged, and makes the acker discard the message; otherwise the message
 * is acked.
 */
package kd.hr.hbp.business.service.message;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.hr.metric.HRMetricRecorder;
import kd.bos.ext.hr.metric.HRMetrics;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HRMessageConsumer implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(HRMessageConsumer.class);

    private static final String METRIC_KEY = "mq_consume";
    private static final String METRIC_APP = "hbp";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        LOGGER.info("In HRMessageConsumer. Params: messageId:{}  , resend: {}", messageId, resend);
        MqEnvelope env = restoreEnvelope(message);
        // The trace id is set before metrics start and hooks run, so logging inside them carries
        // the sender's trace.
        setTraceId(env);
        Object body = env.body;

        // Try-with-resources closes the recorder whether the hooks finish or fail.
        try (final HRMetricRecorder recorder = HRMetrics.start(METRIC_KEY, METRIC_APP)) {
            // Labels are attached only when metrics are enabled; missing region or queue is
            // reported as "unknown".
            recorder.ifEnabled(
                    r -> r
                            .label("region", env.region == null ? "unknown" : env.region)
                            .label("queue", env.queue == null ? "unknown" : env.queue)
                            .label("consumer", this.getClass().getSimpleName())
                            .label("resend", resend)
                            .label("messageId", messageId)
            );

            try {
                this.beforeConsumeMessage(body, messageId, resend, acker);
                this.consumeMessage(body, messageId, resend, acker);
                this.afterConsumeMessage(body, messageId, resend, acker);
                acker.ack(messageId);
            } catch (Exception ex) {
                // err, just discard the msg
                recorder.success(false).errorMsg(ex.getMessage());
                // record error log
                LOGGER.error("HRMessageConsumer. error messageId:{} ", messageId, ex);
                // The failing message is discarded rather than left for redelivery.
                acker.discard(messageId);
            }
        }


    }

    private void setTraceId(MqEnvelope env) {
        // Without a trace id the current context's trace is left unchanged.
        if (env == null || StringUtils.isEmpty(env.traceId)) {
            return;
        }
        RequestContext.get().setTraceId(env.traceId);
        TraceIdUtil.setCurrentTraceId(env.traceId);
    }

    @SuppressWarnings("unchecked")
    private MqEnvelope restoreEnvelope(Object message) {
        MqEnvelope env = new MqEnvelope();
        // Non-map payloads are passed through as the body unchanged.
        if (!(message instanceof Map)) {
            env.body = message;
            return env;
        }

        Map<String, Object> map = (Map<String, Object>) message;
        // A map without "traceId" is handed to the hooks whole, so ordinary map payloads are not
        // mistaken for envelopes.
        String traceId = (String) map.getOrDefault("traceId", "");

        if (StringUtils.isNotEmpty(traceId)) {
            env.traceId = traceId;
            env.body = map.get("body");
            env.region = (String) map.get("_region");
            env.queue = (String) map.get("_queue");
        } else {
            env.body = message;
        }
        return env;
    }

    /**
     * Region, queue and trace id stay null unless the message was an envelope.
     */
    private static class MqEnvelope {
        Object body;
        String region;
        String queue;
        String traceId;
    }

    /**
     * All three hooks do nothing by default; subclasses override the ones they need.
     */
    protected void beforeConsumeMessage(Object eventData, String messageId, boolean resend, MessageAcker acker) {
    }

    protected void consumeMessage(Object eventData, String messageId, boolean resend, MessageAcker acker) {
    }

    protected void afterConsumeMessage(Object eventData, String messageId, boolean resend, MessageAcker acker) {
    }
}
