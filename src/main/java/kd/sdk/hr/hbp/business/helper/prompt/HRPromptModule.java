/*
 * Registers the prompt SDK module under cloud hrmp and app hbp, exposing only the prompt helper
 * package.
 */
package kd.sdk.hr.hbp.business.helper.prompt;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.prompt",
        desc = "HR提示语",
        includePackages ={
                "kd.sdk.hr.hbp.business.helper.prompt"
        }
)
public class HRPromptModule implements Module {
}
