package kd.hr.hbp.common.workbench.engine.view.page;

/**
 * 解析全局参数默认值的上下文
 */
public class ResolveGlobalParamDefaultsContext {
}
