/*
 * Exposes one no-op default hook receiving ShowFieldFilterListEventArgs, which carries an entity
 * number and a ListShowParameter.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "字段权限选择字段二开埋点")
@SdkPublic(scriptName = "字段权限选择字段二开扩展插件")
public interface IRoleFieldChooseExtPlugin {

    default void beforeShowFieldFilterList(ShowFieldFilterListEventArgs eventArgs) {

    }
}
