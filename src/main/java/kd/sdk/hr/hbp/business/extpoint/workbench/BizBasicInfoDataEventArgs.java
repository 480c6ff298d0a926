package kd.sdk.hr.hbp.business.extpoint.workbench;

import kd.sdk.annotation.SdkPublic;

/**
 * 工作台个人信息卡片数据事件参数
 */
@SdkPublic(scriptName = "工作台个人信息卡片数据事件参数")
public class BizBasicInfoDataEventArgs {
}
