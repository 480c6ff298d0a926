/* Stand-in for the host's trace id helper: one trace id per thread. */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    public static String getCurrentTraceId() {
        return TRACE_ID.get();
    }
}
