/*
 * Represents a method-call suffix such as .length(). The code field holds the call text, and
 * returnDataType decides through boxCode whether the generated call is wrapped into a wrapper
 * object.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 方法调用后缀，如 .length()；返回基本类型的方法按返回类型装箱
 */
public class InvokeMethodExpression extends Expression {

    private static final long serialVersionUID = 1L;

    /*调用代码*/
    private final String code;

    /*返回数据类型*/
    private final DataTypeEnum returnDataType;

    public InvokeMethodExpression(OriginalNode node, String code, DataTypeEnum returnDataType) {
        super(ExpressionNodeTypeEnum.INVOKE_METHOD, node);
        this.code = code;
        this.returnDataType = returnDataType;
    }

    public String getCode() {
        return code;
    }

    public DataTypeEnum getReturnDataType() {
        return returnDataType;
    }

    /**
     * 整数与布尔结果装箱为 Integer、Boolean，与常量的代码同型；其他原样
     */
    public String boxCode(String callCode) {
        // For example, with returnDataType INT and callCode "s.length()" the result is
        // "Integer.valueOf(s.length())", and BOOLEAN gives Boolean.valueOf(...). Any other type,
        // including a null returnDataType, returns callCode unchanged.
        if (DataTypeEnum.INT == returnDataType) {
            return String.format("Integer.valueOf(%s)", callCode);
        } else if (DataTypeEnum.BOOLEAN == returnDataType) {
            return String.format("Boolean.valueOf(%s)", callCode);
        }
        return callCode;
    }
}
