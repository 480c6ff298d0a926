/*
 * Declares the timeline SDK module under cloud hrmp and app hbp, listing its timeline service,
 * domain model, constants and common api packages.
 */
package kd.sdk.hr.hbp.business.helper.timeline;

import kd.sdk.annotation.SdkModule;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.timeline",
        desc = "HR时间轴模型",
        includePackages = {
                "kd.hr.hbp.business.service.timeline",
                "kd.hr.hbp.business.domain.model.timeline",
                "kd.hr.hbp.common.constants.timeline",
                "kd.hr.hbp.common.api"
        }
)
public class HRTimelineModule {
}
