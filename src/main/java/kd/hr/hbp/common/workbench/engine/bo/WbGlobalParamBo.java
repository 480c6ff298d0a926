package kd.hr.hbp.common.workbench.engine.bo;

/**
 * 工作台全局参数
 */
public class WbGlobalParamBo {
}
