/*
 * Enumerates four split keys and looks up a type by its key; there is no entry for yearmonth.
 */
package kd.hr.hbp.common.model.report;

/**
 * 日期拆分类型：字段别名后以 "!" 接类型键，如 "entrydate!year"
 */
public enum SplitDateTypeEnum {
    YEAR("year"),
    QUARTER("quarter"),
    MONTH("month"),
    DAY("day");

    private final String key;

    SplitDateTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * 按键取类型，未知键为 null
     */
    public static SplitDateTypeEnum getEnum(String key) {
        // Linear scan by exact, case-sensitive match; a null key matches nothing and returns null.
        for (SplitDateTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
