/*
 * Log types as pairs of a main key and a sub key. TYPE_HRCOORD has the HRCOORD main key and an
 * empty sub key. Each step constant reuses HRCOORD with its own sub key and a description that
 * starts with the main one. Several constants share a main key, so only the pair tells them apart.
 */
package kd.hr.hbp.common.enums.logging;

/**
 * 业务日志类型：主类型、子类型与描述。
 */
public enum HRLogTypeEnum {
    /**
     * All three parts are empty strings, not null.
     */
    EMPTY("", "", ""),
    /** 人事协同 */
    TYPE_HRCOORD("HRCOORD", "", "人事协同"),
    /** 人事协同-生成变动记录 */
    TYPE_HRCOORD_CHGRECORD("HRCOORD", "CHGRECORD", "人事协同-生成变动记录"),
    /** 人事协同-生成规则参数 */
    TYPE_HRCOORD_GENRULEPARAM("HRCOORD", "GENRULEPARAM", "人事协同-生成规则参数"),
    /** 人事协同-调用规则引擎 */
    TYPE_HRCOORD_CALLRULEENGINE("HRCOORD", "CALLRULEENGINE", "人事协同-调用规则引擎"),
    /** 人事协同-匹配协同规则 */
    TYPE_HRCOORD_MATCHCOORDRULE("HRCOORD", "MATCHCOORDRULE", "人事协同-匹配协同规则"),
    /** 人事协同-匹配业务对象 */
    TYPE_HRCOORD_MATCHBIZOBJECT("HRCOORD", "MATCHBIZOBJECT", "人事协同-匹配业务对象"),
    /** 人事协同-填充默认组织 */
    TYPE_HRCOORD_FILLDEFAULTORG("HRCOORD", "FILLDEFAULTORG", "人事协同-填充默认组织"),
    /** 人事协同-生成核对单 */
    TYPE_HRCOORD_GENVERIFBILL("HRCOORD", "GENVERIFBILL", "人事协同-生成核对单"),
    /** 人事协同-自动处理单据 */
    TYPE_HRCOORD_AUTODEALBILL("HRCOORD", "AUTODEALBILL", "人事协同-自动处理单据"),
    /** 人事协同-提交单据 */
    TYPE_HRCOORD_SUBMITBILL("HRCOORD", "SUBMITBILL", "人事协同-提交单据");

    /**
     * For TYPE_HRCOORD_SUBMITBILL, the pair is HRCOORD and SUBMITBILL.
     */
    private final String mainTypeKey;
    private final String subTypeKey;
    private final String desc;

    HRLogTypeEnum(String mainTypeKey, String subTypeKey, String desc) {
        this.mainTypeKey = mainTypeKey;
        this.subTypeKey = subTypeKey;
        this.desc = desc;
    }

    public String getMainTypeKey() {
        return mainTypeKey;
    }

    public String getSubTypeKey() {
        return subTypeKey;
    }

    public String getDesc() {
        return desc;
    }
}
