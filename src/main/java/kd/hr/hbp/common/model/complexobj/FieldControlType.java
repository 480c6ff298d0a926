/*
 * Lists the control types a field can use, each paired with a lowercase code returned by getValue.
 * Constant names and codes differ in form; for example DATE_TIME maps to "datetime" and
 * MUL_LANG_TEXT to "mullangtext". Code that stores or compares these codes should therefore use
 * getValue, not name().
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 字段控件类型
 */
public enum FieldControlType {
    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    LARGE_TEXT("largetext"),
    INTEGER("integer"),
    BIGINT("bigint"),
    DECIMAL("decimal"),
    STEPPER("stepper"),
    DATE("date"),
    DATE_TIME("datetime"),
    COMBO("combo"),
    MUL_COMBO("mulcombo"),
    BASE_DATA("basedata"),
    USER("user"),
    ORG("org"),
    CHECKBOX("checkbox"),
    DATE_RANGE("daterange"),
    TIME("time"),
    TIME_RANGE("timerange"),
    AMOUNT("amount"),
    ADMIN_DIVISION("admindivision"),
    ADDRESS("address");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
