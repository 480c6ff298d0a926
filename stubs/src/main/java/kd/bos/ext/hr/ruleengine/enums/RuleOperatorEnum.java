/* Stand-in for the HR rule engine's operator enum (the operators the module compares against). */
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    IS_OR_IS_SUB("is_or_is_sub"),
    NOT_IS_OR_IS_SUB("not_is_or_is_sub");

    private final String value;

    RuleOperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
