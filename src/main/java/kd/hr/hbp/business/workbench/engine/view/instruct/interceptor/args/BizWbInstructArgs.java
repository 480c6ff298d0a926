/*
 * Base argument holder passed to instruction interceptors, carrying the context and the instruct
 * being handled.
 */
package kd.hr.hbp.business.workbench.engine.view.instruct.interceptor.args;

import java.io.Serializable;

import kd.hr.hbp.business.workbench.engine.view.instruct.IBizWbInstruct;
import kd.hr.hbp.common.workbench.engine.view.BizWbInstructContext;

/**
 * 指令参数
 */
public class BizWbInstructArgs implements Serializable {
    private static final long serialVersionUID = 516551573857892578L;
    
    /**
     * Package-private rather than private, so subclass constructors in this package assign these
     * fields directly. Both stay null until a constructor or setter fills them.
     */
    BizWbInstructContext context;
    IBizWbInstruct instruct;

    public BizWbInstructContext getContext() {
        return context;
    }

    public void setContext(BizWbInstructContext context) {
        this.context = context;
    }

    public IBizWbInstruct getInstruct() {
        return instruct;
    }

    public void setInstruct(IBizWbInstruct instruct) {
        this.instruct = instruct;
    }
}
