/*
 * Holds the output of compiling one expression: the generated code, the display text, the data
 * type and, optionally, the expression it was compiled from. Unlike the other nodes, this class
 * takes its node type from the caller. Its code, display text and data type can be changed through
 * setters, so one result object can be rewritten in place.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 编译结果：生成的代码、显示文本（原代码）、数据类型与编译前的表达式
 */
public class ResultExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*原代码（显示文本）*/
    private String originalCode;

    /*生成的代码*/
    private String code;

    /*数据类型*/
    private DataTypeEnum dataType;

    /*编译前的表达式*/
    private final Expression originalExp;

    /**
     * Full constructor; originalExp may be null, and no argument is checked.
     */
    public ResultExpression(ExpressionNodeTypeEnum type, String originalCode, String code, DataTypeEnum dataType,
                            Expression originalExp, OriginalNode node) {
        super(type, node);
        this.originalCode = originalCode;
        this.code = code;
        this.dataType = dataType;
        this.originalExp = originalExp;
    }

    /**
     * Short form for results that have no source expression: originalExp is set to null, so
     * getOriginalExp returns null for these results.
     */
    public ResultExpression(ExpressionNodeTypeEnum type, String originalCode, String code, DataTypeEnum dataType,
                            OriginalNode node) {
        this(type, originalCode, code, dataType, null, node);
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Expression getOriginalExp() {
        return originalExp;
    }
}
