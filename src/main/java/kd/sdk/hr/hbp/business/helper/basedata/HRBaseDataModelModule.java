package kd.sdk.hr.hbp.business.helper.basedata;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 基础数据模型模板
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.basetemplate",
        desc = "HR基础模型模板",
        includePackages = {"kd.hr.hbp.formplugin.web", "kd.hr.hbp.formplugin.web.template",
                "kd.hr.hbp.opplugin.web", "kd.hr.hbp.opplugin.validator"}
)
public class HRBaseDataModelModule implements Module {

}
