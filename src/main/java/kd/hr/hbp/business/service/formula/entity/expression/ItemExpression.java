/*
 * A reference to a calculation item, with node type ITEM. It extends AssExpression so the same
 * node can also serve as an assignment target.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 计算项目的引用，也可作赋值目标
 */
public class ItemExpression extends AssExpression {

    private static final long serialVersionUID = 1L;

    /**
     * The data type is taken from calItem before the super call, so a null calItem throws
     * NullPointerException.
     */
    public ItemExpression(OriginalNode node, CalItem calItem) {
        super(ExpressionNodeTypeEnum.ITEM, node, calItem, calItem.getDataType());
    }
}
