/*
 * Extends the base instruction contract with two bless actions, fetching a template and sending,
 * each reading a BizWbInstructContext and answering with a ResultVO.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbCareBlessControlInstruct extends IBizWbInstruct {

    /**
     * 获取祝福模板
     */
    ResultVO getBlessTemplate(BizWbInstructContext context);

    /**
     * 发送祝福
     */
    ResultVO sendBless(BizWbInstructContext context);
}
