/*
 * Registers the lcs package as an SDK module named kd.hbp.costcenter under the hrmp cloud and hbp
 * app.
 */
package kd.sdk.hr.hbp.business.helper.lcs;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.costcenter",
        desc = "人力成本基础服务",
        includePackages = "kd.sdk.hr.hbp.business.helper.lcs"
)
public class LCSCostCenterModule implements Module {
}
