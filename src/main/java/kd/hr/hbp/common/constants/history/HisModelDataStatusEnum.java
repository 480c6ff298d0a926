/*
 * Status codes are signed strings running from -2 to 1. Compare them as strings, because no
 * numeric form or lookup is offered.
 */
package kd.hr.hbp.common.constants.history;

/**
 * 历史模型版本数据状态（datastatus）
 */
public enum HisModelDataStatusEnum {
    /** 临时版本 */
    TEMP("-2"),
    /** 已废弃 */
    DISCARDED("-1"),
    /** 待生效 */
    TO_BE_EFFECT("0"),
    /** 生效中 */
    EFFECTING("1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
