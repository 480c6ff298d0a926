package kd.sdk.hr.hbp.business.extpoint.workbench;

import kd.sdk.annotation.SdkPlugin;

/**
 * 个人信息卡片扩展点
 *
 */
@SdkPlugin(name = "工作台个人信息卡片查询扩展埋点")
public interface IBizBasicInfoExtPlugin {

    /**
     * 获取配置埋点
     * @param eventArgs {@link BizBasicInfoConfigEventArgs}
     */
    default void afterGetConfigs(BizBasicInfoConfigEventArgs eventArgs) {
    }

    /**
     * 获取数据埋点
     * @param eventArgs {@link BizBasicInfoDataEventArgs}
     */
    default void afterUpdateData(BizBasicInfoDataEventArgs eventArgs) {

    }
}
