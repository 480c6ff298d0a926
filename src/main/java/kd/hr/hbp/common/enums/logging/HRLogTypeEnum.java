package kd.hr.hbp.common.enums.logging;

/**
 * 业务日志类型：主类型、子类型与描述。
 */
public enum HRLogTypeEnum {
    EMPTY("", "", "");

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
