/*
 * Binds employee business services to EmployeeCoordService, so matchCoordService resolves the
 * employee coordination service.
 */
package kd.hr.hbp.business.coordination.api;

/**
 * 人员协同业务服务
 */
public interface EmployeeCoordBizService extends HrDataCoordBizService {

    @Override
    default Class<? extends HrDataCoordService> coordServiceInterface() {
        return EmployeeCoordService.class;
    }
}
