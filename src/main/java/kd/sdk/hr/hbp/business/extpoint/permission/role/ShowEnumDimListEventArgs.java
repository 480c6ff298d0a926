package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPublic;

/**
 * 显示枚举类型维度列表事件参数
 */
@SdkPublic(scriptName = "显示枚举类型维度列表事件参数")
public class ShowEnumDimListEventArgs {
}
