package kd.sdk.hr.hbp.business.extpoint.strategy;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * <pre>
 * 管理关系策略
 *
 * </pre>
 */
@SdkPlugin(name = "管理关系策略服务")
@SdkPublic(scriptName = "管理关系策略扩展接口")
public interface IStrategyExtPlugin {

    /**
     * 根据组织API获取管理范围 <br>
     * @param args {@link HRBUStrategyEventArgs}
     */
    default void onGetHRBUFromManageEmpStrategyForExt(HRBUStrategyEventArgs args) {
    }

    /**
     * 根据组织API获取管理权限 <br>
     * @param args {@link HRBUStrategyEventArgs}
     */
    default void onGetHRBUFromManageOrgStrategyForExt(HRBUStrategyEventArgs args) {
    }

    /**
     * 业务类型 <br>
     * @param args {@link kd.sdk.hr.hbp.business.extpoint.strategy.BusinessTypeEventArgs}
     */
    default void onGetHRBUByBusinessTypeForExt(BusinessTypeEventArgs args) {
    }
}
