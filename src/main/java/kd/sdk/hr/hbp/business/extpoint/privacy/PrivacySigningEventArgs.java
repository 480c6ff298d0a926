package kd.sdk.hr.hbp.business.extpoint.privacy;

import kd.sdk.annotation.SdkPublic;

/**
 * 隐私声明模板事件参数
 */
@SdkPublic(scriptName = "隐私声明模板事件参数")
public class PrivacySigningEventArgs {
}
