package kd.hr.hbp.common.enums.query;

/**
 * EnumQueryEntityReleaseStatus
 */
public enum EnumQueryEntityReleaseStatus {
    BATCH_IMPORTED, BATCH_IMPORTING, NONE;
}
