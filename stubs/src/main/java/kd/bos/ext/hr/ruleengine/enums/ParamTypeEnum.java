/* Stand-in for the HR rule engine's parameter type enum (value keys of rule parameters). */
package kd.bos.ext.hr.ruleengine.enums;

/**
 * 规则参数类型
 */
public enum ParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    DATE("date"),
    ENUM("enum"),
    MUL_ENUM("mulenum"),
    DYNAMICOBJECT("dynamicobject"),
    BOOLEAN("boolean"),
    BASEDATA("basedata");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
