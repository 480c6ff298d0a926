/*
 * Exposes one no-op default hook receiving ShowEntityTreeEventArgs and its map of string lists.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "字段权限二开埋点")
@SdkPublic(scriptName = "字段权限二开扩展插件")
public interface IRoleFieldPermExtPlugin {

    default void beforeShowEntityTree(ShowEntityTreeEventArgs eventArgs) {

    }
}
