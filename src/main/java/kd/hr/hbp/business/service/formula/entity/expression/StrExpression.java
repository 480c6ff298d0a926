/*
 * A STR constant node whose node text keeps its quotes; FormulaUtils.isString is the check for
 * such quoted text.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 字符串常量表达式，节点文本带引号
 */
public class StrExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public StrExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.STR, node);
    }
}
