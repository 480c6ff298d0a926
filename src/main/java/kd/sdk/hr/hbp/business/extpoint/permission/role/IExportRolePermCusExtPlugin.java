package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 导出角色用户权限埋点
 */
@SdkPlugin(name = "导出角色用户权限埋点")
@SdkPublic(scriptName = "导出角色用户权限埋点")
public interface IExportRolePermCusExtPlugin {

    /**
     * 构建角色成员过滤器事件 在角色分配界面导出角色对应的用户列表前
     * @param eventArgs
     */
    void beforeBuildRoleMemberFilter(BuildRoleMemberFilterEventArgs eventArgs);
}
