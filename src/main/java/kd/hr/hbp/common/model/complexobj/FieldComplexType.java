/*
 * Each constant carries a one-character numeric code returned by getValue; for example ADMIN_ORG
 * gives "2".
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 字段复杂类型：普通、基础数据、行政组织、历史基础数据
 */
public enum FieldComplexType {
    NORMAL("0"),
    BASE_DATA("1"),
    ADMIN_ORG("2"),
    HIS_BASE_DATA("3");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
