/*
 * A NUM constant node; it stores nothing beyond its type and its source node.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数值常量表达式
 */
public class NumExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public NumExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.NUM, node);
    }
}
