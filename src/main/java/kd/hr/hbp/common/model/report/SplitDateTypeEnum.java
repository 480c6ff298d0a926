package kd.hr.hbp.common.model.report;

/**
 * SplitDateTypeEnum
 */
public enum SplitDateTypeEnum {
    ;
}
