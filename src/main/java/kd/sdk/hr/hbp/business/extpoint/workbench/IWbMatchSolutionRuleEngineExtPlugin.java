package kd.sdk.hr.hbp.business.extpoint.workbench;

import kd.sdk.annotation.SdkPlugin;

/**
 * 工作台方案匹配规则引擎入参扩展插件
 */
@SdkPlugin(name = "工作台方案匹配规则引擎入参扩展埋点")
public interface IWbMatchSolutionRuleEngineExtPlugin {


    /**
     * 工作台方案匹配规则前埋点<br>
     *
     * @param eventArgs 自定义事件参数
     */
    default void beforeMatchSolutionRule(WbMatchSolutionRuleEngineParamsEventArgs eventArgs) {
    }


}
