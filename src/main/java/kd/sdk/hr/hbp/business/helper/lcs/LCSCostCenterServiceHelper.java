/*
 * Exposes one static call that saves cost centers by forwarding a parameter map to
 * ILCSCostCenterService in the lcs app and returning its reply.
 */
package kd.sdk.hr.hbp.business.helper.lcs;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "人力成本中心服务")
public class LCSCostCenterServiceHelper {


    /**
     * 保存成本中心（调用人力成本服务ILCSCostCenterService）
     *
     * @param param 成本中心参数
     * @return 保存结果
     */
    public static Map<String, Object> saveCostCenters(Map<String, Object> param) {
        // The param map is wrapped as the only element of the argument array, and the returned
        // Object is cast to Map without checking its entry types.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "lcs", "ILCSCostCenterService", "saveCostCenters", new Object[]{param});
    }
}
