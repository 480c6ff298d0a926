/*
 * Step argument passed to effect plugins once the transaction ends, holding only the shared config
 * and task parameter.
 */
package kd.hr.hbp.common.model.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史版本生效插件事务结束后步骤参数
 */
public class HisEffectAfterTransactionArgs extends HisEffectBaseArgs {

    private static final long serialVersionUID = 1L;

    public HisEffectAfterTransactionArgs(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam taskParam) {
        super(hisModelEntityConfig, taskParam);
    }
}
