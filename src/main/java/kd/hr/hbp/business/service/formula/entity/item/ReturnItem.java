/*
 * Immutable pair of a data grading return value key and its data type. The type is kept as a plain
 * name string, not a DataTypeEnum, so it is not checked against the enum here.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

/**
 * 数据分级的返回值：返回值 key 与其数据类型名
 */
public class ReturnItem implements Serializable {

    private static final long serialVersionUID = 3360263707792049712L;

    /*返回值key*/
    private final String returnValueKey;

    /*返回值数据类型*/
    private final String returnDataType;

    public ReturnItem(String returnValueKey, String returnDataType) {
        this.returnValueKey = returnValueKey;
        this.returnDataType = returnDataType;
    }

    public String getReturnValueKey() {
        return returnValueKey;
    }

    public String getReturnDataType() {
        return returnDataType;
    }
}
