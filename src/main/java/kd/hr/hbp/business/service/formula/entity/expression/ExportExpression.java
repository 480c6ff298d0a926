/*
 * An EXPORT node holding the list of expressions to output, kept in the order the caller supplied.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 导出：列出要输出的计算项目
 */
public class ExportExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*导出的项目*/
    private final List<Expression> exportItems;

    /**
     * The list is stored by reference and not copied, so later changes made by the caller show
     * through getExportItems.
     */
    public ExportExpression(OriginalNode node, List<Expression> exportItems) {
        super(ExpressionNodeTypeEnum.EXPORT, node);
        this.exportItems = exportItems;
    }

    public List<Expression> getExportItems() {
        return exportItems;
    }
}
