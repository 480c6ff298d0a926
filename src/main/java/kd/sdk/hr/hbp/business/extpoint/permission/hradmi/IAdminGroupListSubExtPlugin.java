package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 管理员组分配用户自定义过滤扩展点
 */
@SdkPlugin(name = "管理员组分配用户自定义过滤")
@SdkPublic(scriptName = "管理员组分配用户自定义过滤扩展点")
public interface IAdminGroupListSubExtPlugin {


    /**
     * 列表前置方法
     * @param eventArgs
     */
    default void beforeAddCustomUser(AddCustomUserEventArgs eventArgs) {

    }
}
