/*
 * Wraps a data grading return value as a formula expression node of type DATA_GRADE_RESULT. It
 * keeps the ReturnItem alongside the source node inherited from Expression.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数据分级的返回值
 */
public class DataGradeResultExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*返回值*/
    private final ReturnItem returnItem;

    /**
     * The return item is stored as given, and nothing here rejects a null.
     */
    public DataGradeResultExpression(OriginalNode node, ReturnItem returnItem) {
        super(ExpressionNodeTypeEnum.DATA_GRADE_RESULT, node);
        this.returnItem = returnItem;
    }

    public ReturnItem getReturnItem() {
        return returnItem;
    }
}
