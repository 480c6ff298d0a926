/*
 * Status codes are strings from 0 to 2, with no lookup from a code back to a constant.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 查询实体的 ES 发布状态
 */
public enum EnumQueryEntityReleaseStatus {
    NONE("0"), BATCH_IMPORTING("1"), BATCH_IMPORTED("2");

    private String status;

    EnumQueryEntityReleaseStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
