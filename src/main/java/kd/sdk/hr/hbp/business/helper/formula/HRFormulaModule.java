package kd.sdk.hr.hbp.business.helper.formula;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * HR 公式平台 Sdk 模块
 *
 */
@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.formula",
        desc = "HR公式平台",
        includePackages = "kd.sdk.hr.hbp.business.helper.formula"
)
public class HRFormulaModule implements Module {
}
