/*
 * Assignment target of a formula. The item constructor takes the data type from the item, so both
 * fields agree. The data-type constructor leaves calItem null. The protected constructor lets
 * subclasses pick another node type while keeping both fields.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 赋值目标：计算项目，或（无计算项目时）节点上的唯一标识与给定的数据类型
 */
public class AssExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*赋值的计算项目*/
    private final CalItem calItem;

    /*无计算项目时的数据类型*/
    private final DataTypeEnum dataType;

    public AssExpression(OriginalNode node, CalItem calItem) {
        // A null item gives a null data type as well.
        this(ExpressionNodeTypeEnum.ASS, node, calItem, calItem == null ? null : calItem.getDataType());
    }

    public AssExpression(OriginalNode node, DataTypeEnum dataType) {
        this(ExpressionNodeTypeEnum.ASS, node, null, dataType);
    }

    protected AssExpression(ExpressionNodeTypeEnum type, OriginalNode node, CalItem calItem, DataTypeEnum dataType) {
        super(type, node);
        this.calItem = calItem;
        this.dataType = dataType;
    }

    public CalItem getCalItem() {
        return calItem;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }
}
