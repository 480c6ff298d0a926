package kd.hr.hbp.business.service.formula;

import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/** Builds the expression tree a formula's parser hands to ExpressionParseHelper, one line of tokens at a time. */
final class Nodes {
    private int column;

    static CalItem calItem(String uniqueCode, DataTypeEnum dataType) {
        return new CalItem("CI", uniqueCode, "0", uniqueCode.toUpperCase(), uniqueCode, dataType);
    }

    /** Next token of line 0, starting one column after the previous one. */
    OriginalNode node(String text) {
        OriginalNode node = new OriginalNode();
        node.setLineIndex(0);
        node.setStartColumnIndex(column);
        node.setEndColumnIndex(column + text.length() - 1);
        node.setNodeText(text);
        column += text.length() + 1;
        return node;
    }

    OperatorExpression op(String text) {
        return new OperatorExpression(node(text));
    }

    ItemExpression item(CalItem calItem) {
        return new ItemExpression(node(calItem.getName()), calItem);
    }

    IntExpression integer(int value) {
        return new IntExpression(node(String.valueOf(value)));
    }
}
