/*
 * Picks the delete service for an entity from its history model config: the timeline service for
 * the no-interruption, no-overlap type and the non-line service for every other type.
 */
package kd.hr.hbp.business.service.history.core.init;

import kd.hr.hbp.business.service.history.HisModelCommonService;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 历史业务模型初始化服务工厂类
 */
@SdkInternal
public class HisModelInitServiceFactory {

    public static IHisModelInitService getService(String entityNumber) {
        HisModelEntityConfig hisModelEntityConfig = HisModelCommonService.getInstance().getEntityConfigWithException(entityNumber);
        if (hisModelEntityConfig.getModelType() == HisModelTypeEnum.NO_INTERRUPTION_NO_OVERLAP) {
            // Only the timeline service takes the config, which it passes to the write-back when
            // it chooses a new current version.
            return new HisModelInitLineService(entityNumber, hisModelEntityConfig);
        } else {
            return new HisModelInitNonLineService(entityNumber);
        }
    }
}
