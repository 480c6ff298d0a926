/*
 * Boolean constant node typed BOOLEAN; the value stays in the node's text and no fields are added.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 布尔常量表达式
 */
public class BooleanExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public BooleanExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.BOOLEAN, node);
    }
}
