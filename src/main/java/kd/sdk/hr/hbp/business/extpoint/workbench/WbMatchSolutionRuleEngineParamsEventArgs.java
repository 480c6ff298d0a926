package kd.sdk.hr.hbp.business.extpoint.workbench;

import kd.sdk.annotation.SdkPublic;

/**
 * 工作台方案匹配规则入参事件参数
 */
@SdkPublic(scriptName = "工作台方案匹配规则入参事件参数")
public class WbMatchSolutionRuleEngineParamsEventArgs {
}
