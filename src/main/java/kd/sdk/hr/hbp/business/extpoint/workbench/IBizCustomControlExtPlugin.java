package kd.sdk.hr.hbp.business.extpoint.workbench;

import kd.sdk.annotation.SdkPlugin;

/**
 * 工作台自定义卡片扩展插件
 */
@SdkPlugin(name = "工作台自定义卡片扩展埋点")
public interface IBizCustomControlExtPlugin {


    /**
     * 自定义事件<br>
     *
     * @param eventArgs 自定义事件参数
     * @see BizCommonExtControlCustomEventArgs 自定义控件埋点参数类
     */
    default void onCustomEvent(BizCommonExtControlCustomEventArgs eventArgs) {
    }

    /**
     * 更新工作台卡片后事件<br>
     *
     * @param eventArgs 自定义卡片更新事件参数
     * @see BizCommonExtControlUpdateEventArgs 自定义控件卡片更新事件参数
     */
    default void afterUpdateWBCard(BizCommonExtControlUpdateEventArgs eventArgs) {
    }
}
