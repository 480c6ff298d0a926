/*
 * Step argument passed to effect plugins after the effect step, holding only the shared config and
 * task parameter.
 */
package kd.hr.hbp.common.model.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史版本生效插件生效后步骤参数
 */
public class HisEffectAfterDoEffectArgs extends HisEffectBaseArgs {

    private static final long serialVersionUID = 1L;

    public HisEffectAfterDoEffectArgs(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam taskParam) {
        super(hisModelEntityConfig, taskParam);
    }
}
