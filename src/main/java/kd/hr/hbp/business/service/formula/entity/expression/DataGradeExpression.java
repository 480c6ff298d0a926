/*
 * Call of a data grade: the DataGradeItem, an expression for which result value to read, and the
 * arguments in call order. All three are stored as passed, and the argument list is not copied.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数据分级取值：数据分级、取哪个返回值与各实参
 */
public class DataGradeExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*数据分级*/
    private final DataGradeItem dataGradeItem;

    /*返回值表达式*/
    private final Expression resultExpression;

    /*实参*/
    private final List<Expression> parameter;

    public DataGradeExpression(OriginalNode node, DataGradeItem dataGradeItem, Expression resultExpression,
                               List<Expression> parameter) {
        super(ExpressionNodeTypeEnum.DATA_GRADE, node);
        this.dataGradeItem = dataGradeItem;
        this.resultExpression = resultExpression;
        this.parameter = parameter;
    }

    public DataGradeItem getDataGradeItem() {
        return dataGradeItem;
    }

    public Expression getResultExpression() {
        return resultExpression;
    }

    public List<Expression> getParameter() {
        return parameter;
    }
}
