/*
 * A SPECIAL marker node that has no text of its own from the formula, so the constructor builds a
 * new OriginalNode instead of taking one.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 括号闭合标记：其前的结果外加括号
 */
public class SpecialExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public SpecialExpression() {
        super(ExpressionNodeTypeEnum.SPECIAL, new OriginalNode());
    }
}
