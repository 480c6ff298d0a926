package kd.hr.hbp.common.model.query;

/**
 * BosEsErrorCode
 */
public class BosEsErrorCode {
}
