/*
 * Extends the base instruction contract with a single custom event hook that takes the instruct
 * context and returns a ResultVO.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbControlCustomInstruct extends IBizWbInstruct {

    /**
     * 自定义事件
     */
    ResultVO customEvent(BizWbInstructContext context);
}
