/*
 * Describes one parameter of a function or a data grading item by its name and data type.
 * entityNumber is optional and can only be set afterwards through setEntityNumber, as
 * FormulaDataServiceHelper does when a row has a paramentity property.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 函数或数据分级的参数：名称、数据类型，基础资料参数另有实体编码
 */
public class ParamItem implements Serializable {

    private static final long serialVersionUID = -4385930386516371460L;

    /*参数名*/
    private String paramName;

    /*参数数据类型*/
    private DataTypeEnum paramDataType;

    /*基础资料参数的实体编码*/
    private String entityNumber;

    /**
     * entityNumber stays null until setEntityNumber is called.
     */
    public ParamItem(String paramName, DataTypeEnum paramDataType) {
        this.paramName = paramName;
        this.paramDataType = paramDataType;
    }

    public String getParamName() {
        return paramName;
    }

    public DataTypeEnum getParamDataType() {
        return paramDataType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
