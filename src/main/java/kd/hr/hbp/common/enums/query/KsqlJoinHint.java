package kd.hr.hbp.common.enums.query;

/**
 * KsqlJoinHint
 */
public enum KsqlJoinHint {
    LEFTJOIN;
}
