/*
 * Instruction contract for a whole workbench page, covering loading, saving, preview, preset,
 * dialogs and the callback after a page closes. Each action takes a BizWbInstructContext and
 * returns a ResultVO.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbPageInstruct extends IBizWbInstruct {
    
    /**
     * Reporting "page" sets page instructions apart from control instructions, which report
     * "control".
     */
    @Override
    default String getType() {
        return "page";
    }
    
    /**
     * 加载数据
     */
    ResultVO loadData(BizWbInstructContext context);
    
    /**
     * Save has the same context-in, ResultVO-out shape as the other page actions.
     */
    ResultVO save(BizWbInstructContext context);
    
    /**
     * 预览
     */
    ResultVO preview(BizWbInstructContext context);
    
    /**
     * 预置
     */
    ResultVO preset(BizWbInstructContext context);
    
    /**
     * 弹窗
     */
    ResultVO showDialog(BizWbInstructContext context);
    
    /**
     * 页面关闭后的回调
     */
    ResultVO closedCallBack(BizWbInstructContext context);
}
