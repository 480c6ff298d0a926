/*
 * Declares three no-op default save hooks that share one AdminGroupPermSubEventArgs type, so
 * implementers override only what they need.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "管理员组保存埋点")
@SdkPublic(scriptName = "管理员组权限保存扩展点")
public interface IAdminGroupPermSubExtPlugin {

    /**
     * Only the key string is defined here; nothing in this interface reads it.
     */
    String FLAG_SAVE_VALIDATE = "saveValidateFlag";

    default void beforeSave(AdminGroupPermSubEventArgs eventArgs) {

    }
    default void onSave(AdminGroupPermSubEventArgs eventArgs) {

    }

    default void afterSave(AdminGroupPermSubEventArgs eventArgs) {

    }
}
