/*
 * Offers one no-op default hook taking ShowPermFileF7EventArgs, so an implementer that skips it
 * changes nothing.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "角色分配用户自定义过滤埋点")
@SdkPublic(scriptName = "角色分配用户自定义过滤埋点")
public interface IRoleAssignMemCusExtPlugin {

    default void beforeShowPermFileF7(ShowPermFileF7EventArgs eventArgs) {

    }

}
