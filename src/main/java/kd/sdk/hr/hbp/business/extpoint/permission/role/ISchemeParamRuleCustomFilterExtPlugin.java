/*
 * Declares two abstract hooks with no defaults, so an implementer must supply both.
 * beforeShowRuleBDF7 receives a map of named QFilter objects, and beforeShowRuleEnumList receives
 * ShowRuleEnumListEventArgs.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "动态权限参数规则结果值支持二开过滤范围值")
@SdkPublic(scriptName = "动态权限参数规则自定义过滤扩展点")
public interface ISchemeParamRuleCustomFilterExtPlugin {

    /**
     * 展示规则BD类维度选择框埋点事件
     * @param eventArgs
     */
    void beforeShowRuleBDF7(ShowRuleBDF7EventArgs eventArgs);

    /**
     * 显示规则枚举类型列表埋点事件
     * @param eventArgs
     */
    void beforeShowRuleEnumList(ShowRuleEnumListEventArgs eventArgs);
}
