/*
 * Decides from a per-tenant JVM system property whether the current tenant runs in the XK
 * environment.
 */
package kd.hr.hbp.common.util;

import kd.bos.context.RequestContext;

/**
 * 信创（XK）环境工具。
 */
public class HRXKUtils {

    /**
     * 信创环境开关，按租户配置：{租户号}_hr_xk_environment=true
     */
    private static final String XK_ENVIRONMENT_KEY = "_hr_xk_environment";

    /**
     * 当前租户是否为信创环境
     *
     * @return 是否信创环境
     */
    public static boolean isXKEnvironment() {
        // For tenant code abc the property read is abc_hr_xk_environment; an unset property gives
        // false.
        return Boolean.parseBoolean(System.getProperty(RequestContext.get().getTenantCode() + XK_ENVIRONMENT_KEY));
    }
}
