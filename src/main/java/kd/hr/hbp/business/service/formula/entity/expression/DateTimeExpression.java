/*
 * Marks a date-time constant with node type DATETIME. The constructor only forwards the source
 * node, so the constant text and its data type must be read from that node.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 日期时间常量表达式，节点文本带引号，数据类型取节点的数据类型
 */
public class DateTimeExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public DateTimeExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.DATETIME, node);
    }
}
