/*
 * A FUN node for a function call. The functionItem is the called function, and the parameter list
 * holds the argument expressions in call order; each argument may itself be a nested expression.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 函数调用表达式：函数与各实参
 */
public class FunExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*函数*/
    private final FunctionItem functionItem;

    /*实参*/
    private final List<Expression> parameter;

    /**
     * The argument list is kept by reference and not copied, so the caller must not reuse or
     * change it afterwards.
     */
    public FunExpression(OriginalNode node, FunctionItem functionItem, List<Expression> parameter) {
        super(ExpressionNodeTypeEnum.FUN, node);
        this.functionItem = functionItem;
        this.parameter = parameter;
    }

    public FunctionItem getFunctionItem() {
        return functionItem;
    }

    public List<Expression> getParameter() {
        return parameter;
    }
}
