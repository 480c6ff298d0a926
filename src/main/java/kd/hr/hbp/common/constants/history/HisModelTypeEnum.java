/*
 * Maps the stored mode value, 1 or 2, to a model type through fromTypeName, which scans the
 * constants one by one.
 */
package kd.hr.hbp.common.constants.history;

/**
 * 历史模型类型（历史模型配置控件的“模式选择”）
 */
public enum HisModelTypeEnum {
    /** 无中断无重叠 */
    NO_INTERRUPTION_NO_OVERLAP("1"),
    /** 只能一条生效版本 */
    ONLY_ONE_EFFECT_VERSION("2");

    private final String typeName;

    HisModelTypeEnum(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * 按配置值取类型，未知的配置值返回null
     */
    public static HisModelTypeEnum fromTypeName(String typeName) {
        for (HisModelTypeEnum type : values()) {
            // equals is called on the constant's value, so a null argument returns null instead of
            // throwing. For example, "2" returns ONLY_ONE_EFFECT_VERSION.
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        return null;
    }
}
