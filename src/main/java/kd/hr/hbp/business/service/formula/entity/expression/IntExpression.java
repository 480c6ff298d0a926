/*
 * An INT constant node; it stores nothing beyond its type and its source node.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 整数常量表达式
 */
public class IntExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public IntExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.INT, node);
    }
}
