/*
 * Carries a workbench instruction context into IBizCustomControlExtPlugin.onCustomEvent and holds
 * the ResultVO that a plugin sets in reply.
 */
package kd.sdk.hr.hbp.business.extpoint.workbench;

import java.io.Serializable;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;
import kd.sdk.annotation.SdkPublic;

/**
 * 自定义控件埋点参数
 */
@SdkPublic(scriptName = "自定义控件埋点参数类")
public class BizCommonExtControlCustomEventArgs implements Serializable {

    private BizWbInstructContext context;

    /**
     * Stays null until setResultVO is called, since neither constructor sets it.
     */
    private ResultVO resultVO;

    public BizWbInstructContext getContext() {
        return context;
    }

    public void setContext(BizWbInstructContext context) {
        this.context = context;
    }

    public ResultVO getResultVO() {
        return resultVO;
    }

    public void setResultVO(ResultVO resultVO) {
        this.resultVO = resultVO;
    }

    /**
     * Leaves context null as well; because the class is Serializable, any non-null field must
     * itself be serializable when an instance is serialized.
     */
    public BizCommonExtControlCustomEventArgs() {
    }

    public BizCommonExtControlCustomEventArgs(BizWbInstructContext context) {
        this.context = context;
    }

}
