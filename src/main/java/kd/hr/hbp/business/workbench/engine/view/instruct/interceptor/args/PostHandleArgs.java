/*
 * Arguments for the post-handle interceptor hook. It adds the ResultVO that an instruction
 * produced to the inherited context and instruct.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args;

import java.io.Serializable;

import kd.hr.hbp.business.workbench.engine.view.instruct.IBizWbInstruct;
import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;
import kd.hr.hbp.common.workbench.engine.vo.ResultVO;

/**
 * 指令后处理参数
 */
public class PostHandleArgs extends BizWbInstructArgs implements Serializable {
    private static final long serialVersionUID = -1882241549466559193L;

    ResultVO resultVO;

    /**
     * Leaves context, instruct and result null until the setters fill them.
     */
    public PostHandleArgs() {
    }

    public PostHandleArgs(BizWbInstructContext context, IBizWbInstruct instruct, ResultVO resultVO) {
        this.context = context;
        this.instruct = instruct;
        this.resultVO = resultVO;
    }

    /**
     * Named ResultBO, yet this accessor and its setter read and write the ResultVO field.
     * setResultBO replaces the stored reference.
     */
    public ResultVO getResultBO() {
        return resultVO;
    }

    public void setResultBO(ResultVO resultVO) {
        this.resultVO = resultVO;
    }
}
