package kd.hr.hbp.business.service.perm.dyna;

import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.sdk.annotation.SdkPlugin;

/**
 * 动态权限接口-解析获得授权对象
 */
@SdkPlugin(name = "动态授权对象解析器")
public interface IDynaAuthObjectParser {

    /**
     * 根据业务事件解析授权对象
     *
     * @param kdBizEvent
     *            业务事件
     * @return 授权对象信息
     */
    Map<String, Object> parseAuthObjectByBizEvent(KDBizEvent kdBizEvent);

}
