/*
 * Validation contract for data-fix services: an implementation checks a validate bean and returns
 * a result, inheriting the enabled-by-default test().
 */
package kd.hr.hbp.business.service.hdtc.hrbm.datafix.validate;

import kd.hr.hbp.business.service.hdtc.hrbm.datafix.IHRMicServiceBase;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

public interface IBusinessValidateService extends IHRMicServiceBase {

    DataFixValidateResult validate(DataFixValidateBean bean);
}
