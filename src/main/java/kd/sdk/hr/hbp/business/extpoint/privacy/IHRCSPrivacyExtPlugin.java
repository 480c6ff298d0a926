package kd.sdk.hr.hbp.business.extpoint.privacy;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * HR共享服务-个人信息中心-隐私声明二开埋点接口
 */
@SdkPlugin(name = "隐私声明二开埋点")
@SdkPublic(scriptName = "隐私声明二开埋点接口")
public interface IHRCSPrivacyExtPlugin {

    /**
     * 获取隐私声明模板
     *
     * @param args {@link PrivacySigningEventArgs}
     */
    void onGetPrivacySigningListExt(PrivacySigningEventArgs args);
}
