package kd.hr.hbp.business.coordination.api.ext;

import kd.hr.hbp.business.coordination.model.CoordContext;
import kd.sdk.annotation.SdkPlugin;

/**
 * 变更协调主流程扩展点注册器
 *
 */
@SdkPlugin(name = "主流程扩展点注册器")
public interface CoordExtRegister {

    /**
     * 注册扩展点
     *
     * @param context 主流程上下文
     */
    default void registerHandler(CoordContext context) {
    }
}
