/*
 * Instruction contract for controls on a workbench page. Every action takes a BizWbInstructContext
 * and returns a ResultVO, and getType is fixed to "control" so implementers need not supply it.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbControlInstruct extends IBizWbInstruct {
    
    /**
     * A class implementing both this interface and IBizWbPageInstruct must override getType,
     * because the two inherited defaults conflict.
     */
    @Override
    default String getType() {
        return "control";
    }
    
    /**
     * 获取配置
     */
    ResultVO getConfigs(BizWbInstructContext context);
    
    /**
     * 获取初始数据和刷新数据
     */
    ResultVO updateData(BizWbInstructContext context);
    
    /**
     * 弹窗
     */
    ResultVO showForm(BizWbInstructContext context);
    
    /**
     * 页面跳转
     */
    ResultVO jumpPage(BizWbInstructContext context);
    
    /**
     * 下钻
     */
    ResultVO drillDown(BizWbInstructContext context);
    
    /**
     * 页面关闭后的回调
     */
    ResultVO closedCallBack(BizWbInstructContext context);
    
    /**
     * Fuzzy search and its callback share the same context-in, ResultVO-out signature as the other
     * actions.
     */
    ResultVO fuzzySearch(BizWbInstructContext context);
    
    ResultVO fuzzySearchCallBack(BizWbInstructContext context);
}
