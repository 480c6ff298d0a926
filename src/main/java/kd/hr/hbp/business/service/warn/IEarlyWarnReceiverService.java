/*
 * A plugin contract that returns receiver user ids for a warning, given its run context.
 */
package kd.hr.hbp.business.service.warn;

import java.util.List;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "预警自定义消息接收人服务接口")
public interface IEarlyWarnReceiverService {
    /**
     * 获取接收者ID
     */
    List<Long> getReceiverIds(EarlyWarnContextApi earlyWarnContextApi);
}
