/*
 * Registers the smart search SDK module under cloud hrmp and app hbp, listing its service, model
 * and enum packages rather than this helper package.
 */
package kd.sdk.hr.hbp.business.helper.smartsearch;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.hrsmartsearch",
        desc = "HR智能搜索",
        includePackages = {
                "kd.hr.hbp.business.service.smartsearch",
                "kd.hr.hbp.common.model.smartsearch",
                "kd.hr.hbp.common.enums.smartsearch"
        }
)
public class HRSmartSearchModule implements Module {
}
