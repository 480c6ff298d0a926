/* Stand-in for the host's HR metrics: starts a recorder that logs one line when it closes. */
package kd.bos.ext.hr.metric;

public class HRMetrics {
    public static HRMetricRecorder start(String key, String app) {
        return new HRMetricRecorder(key, app);
    }
}
