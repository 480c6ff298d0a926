/*
 * Field data types, each with a lowercase key. LONG_ARRAY's key is longarray, with no underscore,
 * and there is no lookup from a key to a constant.
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 字段数据类型
 */
public enum DataTypeEnum {
    STRING("string"),
    INTEGER("integer"),
    LONG("long"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    DATETIME("datetime"),
    LONG_ARRAY("longarray");

    private final String value;

    DataTypeEnum(String value) {
        this.value = value;
    }

    public String getDataTypeKey() {
        return value;
    }
}
