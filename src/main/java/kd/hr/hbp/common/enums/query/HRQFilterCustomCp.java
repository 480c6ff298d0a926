/*
 * The text and numeric constants share the same operator strings, so only the constant shows the
 * field kind.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 自定义比较符：文本与数值字段的为空/不为空。
 */
public enum HRQFilterCustomCp {
    TEXT_ISNULL("is null"),
    TEXT_NOTNULL("is not null"),
    DEC_ISNULL("is null"),
    DEC_NOTNULL("is not null");

    private final String cp;

    HRQFilterCustomCp(String cp) {
        this.cp = cp;
    }

    public String getCp() {
        return cp;
    }
}
