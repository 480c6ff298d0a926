/*
 * Builds the history-model service for an entity, choosing the continuous-line or non-line
 * implementation from the entity's configured model type. The public methods fix the caller flags:
 * the OP variants pass fromOp true and fromAPI false, and the API variants the reverse. Each comes
 * in two forms, one taking just the entity number and one taking a ready configuration. The
 * private getService does the shared work: it loads the configuration by entity number when none
 * is given, then constructs a new service on every call.
 */
package kd.hr.hbp.business.service.history.core;

import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HisModelServiceFactory {

    /**
     * 根据业务实体编号和实体配置类型拿到对应的IHisModelService，是连续变动的话返回HisModelLineService，否则返回HisModelNonLineService
     * fromOp为true，fromAPI为false
     *
     * @param entityNumber 实体编号
     * @return 历史基础模型接口
     */
    public static IHisModelService getServiceForOP(String entityNumber) {
        // A null configuration makes getService load it by entity number.
        return getService(entityNumber, null, true, false);
    }

    /**
     * 根据实体配置类型拿到对应的IHisModelService，是连续变动的话返回HisModelLineService，否则返回HisModelNonLineService
     * fromOp为true，fromAPI为false
     *
     * @param entityNumber         实体编号
     * @param hisModelEntityConfig 实体配置类
     * @return 历史基础模型接口
     */
    public static IHisModelService getServiceForOP(String entityNumber, HisModelEntityConfig hisModelEntityConfig) {
        return getService(entityNumber, hisModelEntityConfig, true, false);
    }

    /**
     * 根据业务实体编号和实体配置类型拿到对应的IHisModelService，是连续变动的话返回HisModelLineService，否则返回HisModelNonLineService
     * fromOp为false，fromAPI为true
     *
     * @param entityNumber 实体编号
     * @return 历史基础模型接口
     */
    public static IHisModelService getServiceForAPI(String entityNumber) {
        // As with the OP variant, the configuration is loaded inside getService.
        return getService(entityNumber, null, false, true);
    }

    /**
     * 根据实体配置类型拿到对应的IHisModelService，是连续变动的话返回HisModelLineService，否则返回HisModelNonLineService
     * fromOp为false，fromAPI为true
     *
     * @param entityNumber         实体编号
     * @param hisModelEntityConfig 实体配置类
     * @return 历史基础模型接口
     */
    public static IHisModelService getServiceForAPI(String entityNumber, HisModelEntityConfig hisModelEntityConfig) {
        return getService(entityNumber, hisModelEntityConfig, false, true);
    }


    /**
     * 根据实体配置类型拿到对应的IHisModelService，是连续变动的话返回HisModelLineService，否则返回HisModelNonLineService
     *
     * @param entityNumber         实体编号
     * @param hisModelEntityConfig 实体配置类，为空时按实体编号查询
     * @param fromOp               是否OP请求
     * @param fromAPI              是否API请求
     * @return 历史基础模型接口
     */
    private static IHisModelService getService(String entityNumber, HisModelEntityConfig hisModelEntityConfig, boolean fromOp, boolean fromAPI) {
        // Only a null configuration triggers the lookup; a supplied configuration is used as is,
        // even if it belongs to another entity.
        if (hisModelEntityConfig == null) {
            hisModelEntityConfig = HisModelCommonService.getInstance().getEntityConfigWithException(entityNumber);
        }

        //分别创建连续变动/非连续变动的服务
        if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            return new HisModelLineService(entityNumber, hisModelEntityConfig, fromOp, fromAPI);
        } else {
            return new HisModelNonLineService(entityNumber, hisModelEntityConfig, fromOp, fromAPI);
        }
    }
}
