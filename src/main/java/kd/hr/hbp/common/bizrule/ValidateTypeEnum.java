/*
 * Each constant carries the code stored for it. The enum has no lookup method, so callers compare
 * getCode() with the stored value themselves.
 */
package kd.hr.hbp.common.bizrule;

/**
 * 业务规则库的校验类型：hrcs_bizrulelibrary.validatetype 保存其编码，其他编码为自定义校验类型（按 serviceclass 创建校验器）。
 */
public enum ValidateTypeEnum {

    /**
     * 文本格式校验
     */
    FORMAT_VALIDATE("format"),

    /**
     * 必录校验
     */
    MUST_INPUT_VALIDATE("mustinput"),

    /**
     * 函数表达式校验
     */
    FUNCTION_VALIDATE("function");

    private final String code;

    ValidateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
