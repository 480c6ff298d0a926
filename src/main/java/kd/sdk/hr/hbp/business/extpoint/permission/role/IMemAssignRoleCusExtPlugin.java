/*
 * Offers one no-op default hook taking ShowRoleF7EventArgs, so an implementer that skips it
 * changes nothing.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "用户分配角色自定义过滤埋点")
@SdkPublic(scriptName = "用户分配角色自定义过滤埋点")
public interface IMemAssignRoleCusExtPlugin {



    default void beforeShowRoleF7(ShowRoleF7EventArgs eventArgs) {

    }

}
