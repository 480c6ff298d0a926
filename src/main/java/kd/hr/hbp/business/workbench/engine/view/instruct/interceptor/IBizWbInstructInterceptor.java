/*
 * Hook points around instruction handling. All three methods default to doing nothing, so an
 * interceptor overrides only the hooks it needs. Each hook receives an args object that carries
 * the context and the instruct, and the filter hooks also receive a string-keyed map of QFilter.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct.interceptor;

import kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args.PostHandleArgs;
import kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args.SetCustomDrillFilterArgs;
import kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args.SetCustomDsFilterArgs;

/**
 * 指令拦截器
 */
public interface IBizWbInstructInterceptor {
    
    default void postHandle(PostHandleArgs args) {
    }
    
    default void setCustomDsFilter(SetCustomDsFilterArgs args) {
    }
    
    default void setCustomDrillFilter(SetCustomDrillFilterArgs args) {
    }
    
}
