/* Stand-in for the host's request context: one fixed local user, org, tenant and account. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private String traceId = "0";

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return "1";
    }

    public String getUserName() {
        return "local";
    }

    public long getOrgId() {
        return 100000L;
    }

    public String getTenantId() {
        return "local";
    }

    public String getTenantCode() {
        return "local";
    }

    public String getAccountId() {
        return "local";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /** The client's full context path, from the setting "domain.contextUrl"; null when it is not set. */
    public String getClientFullContextPath() {
        return System.getProperty("domain.contextUrl");
    }

    public String getRequestId() {
        return kd.bos.trace.util.TraceIdUtil.getCurrentTraceId();
    }
}
