package kd.hr.hbp.common.workbench.engine.view.page;

/**
 * 解析全局参数的上下文
 */
public class ResolveGlobalParamsContext {
}
