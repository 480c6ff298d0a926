package kd.hr.hbp.business.coordination.api;

/**
 * 人员协同——侧边接口
 */
public interface EmployeeCoordSubService extends HrDataCoordSubService {
}
