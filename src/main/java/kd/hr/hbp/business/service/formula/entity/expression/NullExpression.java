/*
 * The NULL constant node; it carries only its NULL type and source node, with no value field of
 * its own.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * NULL 常量表达式
 */
public class NullExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public NullExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.NULL, node);
    }
}
