/*
 * Forwards a plugin call to another application's event service through the platform dispatcher,
 * logging the target application, class and method before the call.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 主要用户不同模块之间，bos事件服务的call
 *
 */
@SdkPublic(scriptName = "HR通用事件服务帮助类")
public class HREventServiceHelper {

    private static final Log LOG = LogFactory.getLog(HREventServiceHelper.class);

    /**
     * 调用当前Bos事件服务。
     *
     * @param appId 调用BosEventService时，必需与BosEventService所在的应用id
     * @param clazz    插件类名称
     * @param method   方法名称
     * @param args     参数
     * @param <T>      返回类型
     * @return 返回体
     */
    public static <T> T invokeBizPlugin(String appId,String clazz, String method, Object... args) {
        LOG.info("hbp.invokeBizPlugin: appId:{}, clazz:{}, method：{}", appId, clazz, method);
        // The args array is passed as a single third element, so the remote method receives class,
        // method and the packed arguments. Because the cast is unchecked, a type mismatch only
        // surfaces where the caller assigns the result.
        return (T) DispatchServiceHelper.invokeService("kd.hrmp.hbp.servicehelper", appId, "IHREventService", "invokeBizPlugin", new Object[]{
                clazz,method,args});
    }

}
