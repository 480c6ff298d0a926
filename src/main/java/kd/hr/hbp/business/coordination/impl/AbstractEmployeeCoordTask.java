/*
 * Base for employee coordination scheduled tasks, reusing the scene-config-then-pull execution and
 * binding coordServiceInterface to EmployeeCoordService.
 */
package kd.hr.hbp.business.coordination.impl;

import kd.hr.hbp.business.coordination.api.EmployeeCoordService;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;

/**
 * 员工信息协调任务抽象基类
 *
 */
public abstract class AbstractEmployeeCoordTask
	extends AbstractHrDataCoordTask
{

	@Override
	public Class<? extends HrDataCoordService> coordServiceInterface() {
		return EmployeeCoordService.class;
	}

}
