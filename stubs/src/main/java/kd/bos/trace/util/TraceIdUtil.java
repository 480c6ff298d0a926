/* Stand-in for the host's trace id holder of the current thread. */
package kd.bos.trace.util;

public class TraceIdUtil {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static void setCurrentTraceId(String traceId) {
        CURRENT.set(traceId);
    }
}
