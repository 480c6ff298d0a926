/*
 * Calculation expression whose operands and operators sit in a single list in source order, so a +
 * b is held as [a, +, b]; the list is stored as passed, not copied.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 计算表达式：按源文本顺序排列的操作数与运算符
 */
public class CalExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*操作数与运算符*/
    private final List<Expression> parameter;

    public CalExpression(OriginalNode node, List<Expression> parameter) {
        super(ExpressionNodeTypeEnum.CAL, node);
        this.parameter = parameter;
    }

    public List<Expression> getParameter() {
        return parameter;
    }
}
