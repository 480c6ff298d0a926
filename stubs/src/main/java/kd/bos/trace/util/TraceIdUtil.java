/* Stand-in for the host's trace id helper: one trace id per thread, set by a consumer or made up at first use. */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    public static String getCurrentTraceId() {
        return TRACE_ID.get();
    }

    public static void setCurrentTraceId(String traceId) {
        TRACE_ID.set(traceId);
    }
}
