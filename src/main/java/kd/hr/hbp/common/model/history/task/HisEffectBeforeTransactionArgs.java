/*
 * Before-transaction step argument with its own cancel flag.
 */
package kd.hr.hbp.common.model.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史版本生效插件开启事务前步骤参数，插件可设置取消
 */
public class HisEffectBeforeTransactionArgs extends HisEffectBaseArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Not set by the constructor, so it always starts false and becomes true only when
     * setCancel(true) is called.
     */
    private boolean cancel;

    public HisEffectBeforeTransactionArgs(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam taskParam) {
        super(hisModelEntityConfig, taskParam);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
