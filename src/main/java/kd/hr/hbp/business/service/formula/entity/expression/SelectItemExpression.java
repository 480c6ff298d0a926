/*
 * A SELECT_ITEM node wrapping one chosen enumeration value or base data record. The SelectItem
 * supplies the execute value and data type for that choice.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 枚举或基础资料的选值
 */
public class SelectItemExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*选值*/
    private final SelectItem selectItem;

    /**
     * The selected item is stored as given; a null is not rejected here.
     */
    public SelectItemExpression(OriginalNode node, SelectItem selectItem) {
        super(ExpressionNodeTypeEnum.SELECT_ITEM, node);
        this.selectItem = selectItem;
    }

    public SelectItem getSelectItem() {
        return selectItem;
    }
}
