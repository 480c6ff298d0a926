package kd.sdk.hr.hbp.business.helper.esign;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * HR电子签 Sdk 模块
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.esign",
        desc = "HR电子签",
        includePackages = "kd.sdk.hr.hbp.business.helper.esign"
)
public class HREsignModule implements Module {

}
