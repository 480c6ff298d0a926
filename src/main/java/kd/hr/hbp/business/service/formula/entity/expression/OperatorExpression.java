/*
 * An operator node of type OPERATOR. FormulaUtils maps its node text to an OperatorEnum by alias,
 * ignoring case, so the text must match an alias such as + or >=.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 运算符表达式，节点文本为运算符在公式中的写法
 */
public class OperatorExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public OperatorExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.OPERATOR, node);
    }
}
