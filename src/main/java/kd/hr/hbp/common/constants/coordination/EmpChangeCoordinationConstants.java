package kd.hr.hbp.common.constants.coordination;

/**
 * 人事协同常量。
 */
public interface EmpChangeCoordinationConstants {
}
