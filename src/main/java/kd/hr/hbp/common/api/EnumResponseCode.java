/*
 * Holds the string codes that HrApiResponse writes for success and failure.
 */
package kd.hr.hbp.common.api;

/**
 * 接口返回码
 */
public enum EnumResponseCode {
    SUCCESS("200"),
    FAIL("500");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
