/*
 * Handles version effect for one entity configuration by passing the configuration and task
 * parameters straight to HisVersionEffectPluginRunner.runPlugins; the class keeps no state of its
 * own.
 */
package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;

/**
 * 历史版本生效服务实现：运行实体配置的自定义插件
 */
public class HisVersionEffectService implements IHisVersionEffectService {

    @Override
    public void handelVersionEffect(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam param) {
        HisVersionEffectPluginRunner.runPlugins(hisModelEntityConfig, param);
    }
}
