/*
 * Wraps business-event handling and compensation in a metric recorder that labels each run with
 * the plugin class and event details. Subclasses override the two protected hooks. The public
 * entry points are final, so every call is measured.
 */
package kd.hr.hbp.business.event;

import java.util.function.Function;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.ext.hr.metric.HRMetricRecorder;
import kd.bos.ext.hr.metric.HRMetrics;

public abstract class HREventServicePlugin implements IEventServicePlugin {

	/**
	 * These keys name the metric series for normal handling and for compensation.
	 */
	private static final String KEY_HANDLE = "bizevent_handle";
	private static final String KEY_COMPENSATE = "bizevent_compensate";
	private static final String DEFAULT_APP = "hr";

	@Override
	public final Object handleEvent(KDBizEvent evt) {
		// The metric-wrapped call goes to the overridable hook, which returns null unless a
		// subclass overrides it.
		return runWithMetric(KEY_HANDLE, evt, HREventServicePlugin.this::handleEventInternal);
	}

	@Override
	public final Object compensateEvent(KDBizEvent evt) {
		return runWithMetric(KEY_COMPENSATE, evt, HREventServicePlugin.this::compensateEventInternal);
	}

	protected Object handleEventInternal(KDBizEvent evt) {
		return null;
	}

	protected Object compensateEventInternal(KDBizEvent evt) {
		return null;
	}

	private Object runWithMetric(String key, KDBizEvent evt, Function<KDBizEvent, Object> fn) {
		// try-with-resources closes the recorder on both return and throw, ending the measurement
		// either way.
		try (HRMetricRecorder recorder = HRMetrics.start(key, DEFAULT_APP)) {
			// 标签
			recorder.ifEnabled(rec -> rec
					.label("plugin", this.getClass().getSimpleName())
					.label("eventNumber", evt == null ? "unknown" : safe(evt.getEventNumber()))
					.label("source", evt == null ? "unknown" : safe(evt.getSource()))
					.label("eventId", evt == null
							? "0"
							: (evt.getEventId() == null ? "0" : evt.getEventId().toString())
					)
			);
			// 执行
			try {
				return fn.apply(evt);
			} catch (RuntimeException e) {
				// Only runtime exceptions are marked as failures with their message before being
				// rethrown unchanged to the caller.
				recorder.success(false).errorMsg(e.getMessage());
				throw e;
			}
		}
	}

	private static String safe(String v) {
		return v == null ? "unknown" : v;
	}
}
