package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPublic;

/**
 * 显示规则枚举类型列表事件参数
 */
@SdkPublic(scriptName = "显示规则枚举类型列表事件参数")
public class ShowRuleEnumListEventArgs {
}
