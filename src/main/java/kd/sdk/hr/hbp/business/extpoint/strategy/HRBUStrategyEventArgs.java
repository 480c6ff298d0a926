package kd.sdk.hr.hbp.business.extpoint.strategy;

import kd.sdk.annotation.SdkPublic;

/**
 * 管理关系策略事件参数
 */
@SdkPublic(scriptName = "管理关系策略事件参数")
public class HRBUStrategyEventArgs {
}
