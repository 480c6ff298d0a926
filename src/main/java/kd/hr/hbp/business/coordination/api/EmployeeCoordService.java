package kd.hr.hbp.business.coordination.api;

/**
 * 人员协同——事务接口
 */
public interface EmployeeCoordService extends HrDataCoordService {
}
