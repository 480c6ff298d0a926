/*
 * Base for employee coordination sub-services that inherits the job-triggering and delegation
 * logic and only binds coordServiceInterface to EmployeeCoordService.
 */
package kd.hr.hbp.business.coordination.impl;

import kd.hr.hbp.business.coordination.api.EmployeeCoordService;
import kd.hr.hbp.business.coordination.api.EmployeeCoordSubService;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;

/**
 * 业务类员工信息协调子服务接口抽象基类
 *
 */
public abstract class AbstractEmployeeCoordSubService
    extends AbstractHrDataCoordSubService
    implements EmployeeCoordSubService {

    @Override
    public Class<? extends HrDataCoordService> coordServiceInterface() {
        return EmployeeCoordService.class;
    }

}
