package kd.sdk.hr.hbp.business.helper.activity;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * <pre>
 * 人力云-公共业务-共享服务-活动编排模块
 *
 * </pre>
 */
@ExcludeFromJacocoGeneratedReport
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.activity",
    desc = "HR活动编排",
    includePackages = "kd.sdk.hr.hbp.business.helper.activity")
public class HRActivityModule implements Module {
}
