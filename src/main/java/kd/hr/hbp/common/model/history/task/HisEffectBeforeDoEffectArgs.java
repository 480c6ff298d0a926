/*
 * Before-effect step argument whose cancel flag starts from a constructor value rather than from
 * false.
 */
package kd.hr.hbp.common.model.history.task;

import kd.hr.hbp.common.model.history.HisModelEntityConfig;

/**
 * 历史版本生效插件生效前步骤参数，带上一步骤的取消标记，插件可设置取消
 */
public class HisEffectBeforeDoEffectArgs extends HisEffectBaseArgs {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    /**
     * Seeds cancel from the caller, so a cancel set in an earlier step arrives here already true.
     */
    public HisEffectBeforeDoEffectArgs(HisModelEntityConfig hisModelEntityConfig, HisVersionEffectTaskParam taskParam, boolean cancel) {
        super(hisModelEntityConfig, taskParam);
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
