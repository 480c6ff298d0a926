/*
 * Abstract base for formula expression nodes. Each subclass passes a fixed node type and the
 * source node to the protected constructor. Callers branch on getType and read source text or
 * position from getNode.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 公式表达式基类：节点类型与源文本中的节点
 */
public abstract class Expression implements Serializable {

    private static final long serialVersionUID = -2889127473216950418L;

    /*节点类型*/
    protected ExpressionNodeTypeEnum type;

    /*源节点，用于出错时的行列*/
    protected OriginalNode node;

    protected Expression(ExpressionNodeTypeEnum type, OriginalNode node) {
        this.type = type;
        this.node = node;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public OriginalNode getNode() {
        return node;
    }
}
