package kd.hr.hbp.business.coordination.api;

/**
 * 人员变动协同监听.
 */
public interface EmployeeCoordPlatformService{

}
