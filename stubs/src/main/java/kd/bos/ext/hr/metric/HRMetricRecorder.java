/* Stand-in for the host's metric recorder: keeps labels, outcome and error, logs them on close. */
package kd.bos.ext.hr.metric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRMetricRecorder implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(HRMetricRecorder.class);
    private final String key;
    private final String app;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> labels = new LinkedHashMap<>();
    private boolean success = true;
    private String errorMsg;

    HRMetricRecorder(String key, String app) {
        this.key = key;
        this.app = app;
    }

    public void ifEnabled(Consumer<HRMetricRecorder> action) {
        action.accept(this);
    }

    public HRMetricRecorder label(String name, Object value) {
        labels.put(name, value);
        return this;
    }

    public HRMetricRecorder success(boolean success) {
        this.success = success;
        return this;
    }

    public HRMetricRecorder errorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    @Override
    public void close() {
        LOG.info("metric {}/{} {} success={} error={} {}ms", app, key, labels, success, errorMsg,
                System.currentTimeMillis() - start);
    }
}
