/*
 * Array subscript suffix; getCode returns the node text unchanged, so the text "[0]" yields the
 * code "[0]" and nothing here checks the index.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数组下标后缀，代码形如 [0]
 */
public class ArrayIndexExpression extends Expression {

    private static final long serialVersionUID = 1L;

    public ArrayIndexExpression(OriginalNode node) {
        super(ExpressionNodeTypeEnum.ARRAY_INDEX, node);
    }

    /**
     * 下标代码即节点文本
     */
    public String getCode() {
        return node.getNodeText();
    }
}
