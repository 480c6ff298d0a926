package kd.hr.hbp.business.service.history.task;

import kd.sdk.annotation.SdkInternal;

/**
 * 默认生效插件
 *
 *
 */
@SdkInternal
public class DefaultHisVersionEffectPlugin implements IHisVersionEffectPlugin {
}
