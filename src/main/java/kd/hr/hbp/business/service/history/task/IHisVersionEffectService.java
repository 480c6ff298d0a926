package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;
import kd.hr.hbp.common.model.history.task.HisVersionEffectTaskParam;

/**
 * 历史版本生效服务：为配置了自定义插件的实体执行版本生效，由生效定时任务通过微服务调用
 */
public interface IHisVersionEffectService {

    /**
     * 按实体配置的自定义插件执行待生效版本的生效
     *
     * @param hisModelEntityConfig 实体配置
     * @param param 任务参数
     */
    void handelVersionEffect(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam param);
}
