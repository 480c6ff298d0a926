package kd.sdk.hr.hbp.business.helper.history;

import kd.sdk.annotation.SdkModule;

/**
 * 历史模型SDK
 */
@SdkModule(
        cloud = "hrmp", app = "hbp", name = "kd.hbp.history", desc = "HR历史模型",
        includePackages = {"kd.hr.hbp.common.constants.history", "kd.hr.hbp.common.model.history",
                "kd.hr.hbp.business.service.history"})
public class HRHisModelModule {
}
