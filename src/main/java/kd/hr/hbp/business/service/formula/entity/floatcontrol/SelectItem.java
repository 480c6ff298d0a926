/*
 * An immutable value for one selectable option of an enumeration or base data item. executeValue
 * is the value used in computation, uniqueKey identifies the option, dataType gives its type, and
 * entityNumber names the base data entity.
 */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 枚举或基础资料的选值：执行值（枚举值或基础资料 id）、唯一标识、数据类型与基础资料实体编码
 */
public class SelectItem implements Serializable {

    private static final long serialVersionUID = -6964716001391538590L;

    /*唯一标识*/
    private final String uniqueKey;

    /*执行值*/
    private final String executeValue;

    /*数据类型*/
    private final DataTypeEnum dataType;

    /*基础资料实体编码*/
    private final String entityNumber;

    /**
     * All four fields are final and set only here, and no argument is checked, so nulls are stored
     * as given.
     */
    public SelectItem(String uniqueKey, String executeValue, DataTypeEnum dataType, String entityNumber) {
        this.uniqueKey = uniqueKey;
        this.executeValue = executeValue;
        this.dataType = dataType;
        this.entityNumber = entityNumber;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getExecuteValue() {
        return executeValue;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
