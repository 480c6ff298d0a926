package kd.hr.hbp.common.constants.history;

/**
 * 实体继承的模板类型
 */
public enum EntityInheritTypeEnum {
    /** 普通模板（未继承历史模型模板） */
    COMMON_TPL,
    /** 继承历史模型模板但未配置历史模型 */
    NOT_CONFIG_HIS_MODEL_ENTITY,
    /** 无中断无重叠 */
    NO_INTERRUPTION_NO_OVERLAP,
    /** 只能一条生效版本 */
    ONLY_ONE_EFFECT_VERSION
}
