package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPublic;

/**
 * 展开BD类型树节点事件参数
 */
@SdkPublic(scriptName = "展开BD类型树节点事件参数")
public class ExpandTreeNodeEventArgs {
}
