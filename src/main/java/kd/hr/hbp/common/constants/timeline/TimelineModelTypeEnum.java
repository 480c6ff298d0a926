/*
 * Maps the stored time-constraint value, 1, 2 or 3, to a mode through fromTypeName, which scans
 * the constants one by one.
 */
package kd.hr.hbp.common.constants.timeline;

/**
 * 时间轴时间约束模式（时间轴配置控件的 timeConstraintMode）
 */
public enum TimelineModelTypeEnum {
    /** 不间断不重叠 */
    NOINTERRUPTION_NOOVERLAP("1"),
    /** 可间断不重叠 */
    INTERRUPTION_NOOVERLAP("2"),
    /** 可间断可重叠 */
    INTERRUPTION_OVERLAP("3");

    private final String typeName;

    TimelineModelTypeEnum(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * 按配置值取模式，未知的配置值返回null
     */
    public static TimelineModelTypeEnum fromTypeName(String typeName) {
        for (TimelineModelTypeEnum type : values()) {
            // equals is called on the constant's value, so null or an unknown value such as "4"
            // returns null without throwing.
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        return null;
    }
}
