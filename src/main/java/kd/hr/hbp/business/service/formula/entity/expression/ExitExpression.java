/*
 * An exit node of type EXIT that carries only its type and source node; it holds no value of its
 * own.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 退出表达式：记下结果项的值后跳出计算
 */
public class ExitExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public ExitExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.EXIT, node);
    }
}
