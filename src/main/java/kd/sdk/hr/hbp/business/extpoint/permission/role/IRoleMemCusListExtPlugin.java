/*
 * Declares a single abstract hook, so every implementer must handle ShowRoleMemberListEventArgs
 * and its QFilter list.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "角色用户列表过滤埋点")
@SdkPublic(scriptName = "角色用户列表过滤埋点接口")
public interface IRoleMemCusListExtPlugin {
    void beforeShowRoleMemberList(ShowRoleMemberListEventArgs eventArgs);
}
