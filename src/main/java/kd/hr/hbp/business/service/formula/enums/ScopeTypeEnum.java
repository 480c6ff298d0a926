/*
 * Function scope type whose value is the stored code: GENERAL is "1" and APP is "2".
 */
package kd.hr.hbp.business.service.formula.enums;

/**
 * 函数的适用范围类型，值即存储值
 */
public enum ScopeTypeEnum {
    /*通用*/
    GENERAL("1"),
    /*指定应用*/
    APP("2");

    private final String value;

    ScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
