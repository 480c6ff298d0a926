/*
 * Registers the rule engine SDK module under cloud hrmp and app hbp, exposing only the ruleengine
 * helper package and keeping the class out of Jacoco coverage reports.
 */
package kd.sdk.hr.hbp.business.helper.ruleengine;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.ruleengine",
        desc = "HR领域规则引擎",
        includePackages = {
                "kd.sdk.hr.hbp.business.helper.ruleengine"
        }
)
@ExcludeFromJacocoGeneratedReport
public class HRRuleEngineModule implements Module {
}
