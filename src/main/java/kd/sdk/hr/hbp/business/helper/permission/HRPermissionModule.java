package kd.sdk.hr.hbp.business.helper.permission;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 权限服务module包
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.permission",
        desc = "HR权限服务",
        includePackages = {"kd.sdk.hr.hbp.business.helper.permission"
                ,"kd.hr.hbp.common.model"
                ,"kd.hr.hbp.common.api"}
)
public class HRPermissionModule implements Module {
}
