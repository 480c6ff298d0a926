/*
 * A date constant without time of day; it reuses DateTimeExpression, so its node type is also
 * DATETIME.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * 日期常量表达式：不含时分秒的日期时间常量
 */
public class DateExpression extends DateTimeExpression {

    private static final long serialVersionUID = 1L;

    public DateExpression(OriginalNode node) {
        super(node);
    }
}
