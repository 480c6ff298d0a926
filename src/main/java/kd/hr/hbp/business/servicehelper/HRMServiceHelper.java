/*
 * Thin wrappers over the platform dispatcher for calling microservices. The shortcut methods fix
 * the cloud id and pass through to invokeBizService, while invokeService first builds an
 * ISV-qualified factory name. All results are cast unchecked to the caller's type.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "HR领域调用微服务工具类")
public class HRMServiceHelper {

    /**
     * 调用hr微服务
     */
    public static <T> T invokeHRService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("hr", appId, serviceName, methodName, paras);
    }

    @SdkInternal
    public static <T> T invokeODCService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("odc", appId, serviceName, methodName, paras);
    }

    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("hrmp", appId, serviceName, methodName, paras);
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // The cast is unchecked, so a wrong expected type fails with ClassCastException only where
        // the caller uses the result.
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();

        // Without ISV information the factory name cannot be built, so the call fails with a
        // localized message naming the service and method.
        if (isvInfo == null) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s. %2$s获取ISV供应商标识为空。", "HRMServiceHelper_0", "hrmp-hbp-business", new Object[0]),
                    serviceName, methodName));
        }

        // 服务工厂前缀：ISV标识.云ID.应用ID
        String factoryQualifiedPrefix = String.join(".", isvInfo.getId(), cloudId, appId);
        // The prefix joins ISV id, cloud id and app id with dots, e.g. ISV isv1, cloud hr and app
        // hbp give isv1.hr.hbp.
        return (T) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName, methodName, paras);
    }
}
