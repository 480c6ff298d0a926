package kd.sdk.hr.hbp.business.helper.multientityquery;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 实体服务层module包
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.serviceHelper",
        desc = "HR领域serviceHelper",
        includePackages = {"kd.hr.hbp.business.servicehelper","kd.hr.hbp.formplugin.web.query"}
)
public class HRQueryEntityModule implements Module {
}
