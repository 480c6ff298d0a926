/*
 * Extends the base instruction contract with one app action that reads a BizWbInstructContext and
 * answers with a ResultVO.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbAppControlInstruct extends IBizWbInstruct {

    /**
     * 存储常用应用
     */
    ResultVO savePersonCommonUseApp(BizWbInstructContext context);
}
