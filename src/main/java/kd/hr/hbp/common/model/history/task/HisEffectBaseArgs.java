/*
 * Abstract base for each step argument in the version-effect plugin flow, holding the entity
 * config and the task parameter that subclasses pass up through the protected constructor; both
 * can be replaced later through setters.
 */
package kd.hr.hbp.common.model.history.task;

import java.io.Serializable;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史版本生效插件各步骤参数的公共部分：实体配置与任务参数
 */
public abstract class HisEffectBaseArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private HisModelEntityConfig hisModelEntityConfig;

    private HisVersionEffectTaskParam taskParam;

    /**
     * Protected, so only subclasses build instances; neither argument is checked for null.
     */
    protected HisEffectBaseArgs(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam taskParam) {
        this.hisModelEntityConfig = hisModelEntityConfig;
        this.taskParam = taskParam;
    }

    public HisModelEntityConfig getHisModelEntityConfig() {
        return hisModelEntityConfig;
    }

    public void setHisModelEntityConfig(HisModelEntityConfig hisModelEntityConfig) {
        this.hisModelEntityConfig = hisModelEntityConfig;
    }

    public HisVersionEffectTaskParam getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(HisVersionEffectTaskParam taskParam) {
        this.taskParam = taskParam;
    }
}
