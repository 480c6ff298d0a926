/*
 * Root contract for workbench instructions. Each one reports a type string and supports file
 * upload and deletion, all driven by a BizWbInstructContext and answered with a ResultVO. It
 * extends Serializable, so every implementation is Serializable.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct;

import java.io.Serializable;

import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

public interface IBizWbInstruct extends Serializable {
    
    /**
     * 指令操作类型
     */
    String getType();
    
    ResultVO uploadFile(BizWbInstructContext context);
    
    ResultVO deleteFile(BizWbInstructContext context);
}
