/*
 * Reuses the base entity metadata lookup, then marks it with employee model "0" and main field
 * "employee" for employee-keyed matchers.
 */
package kd.hr.hbp.business.coordination.api;

import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

/**
 * 人员的specialMatcher.
 */
public interface EmployeeAttachMatcher extends ChangeDetailMatcher {

    @Override
    default EntityMetaInfo metaInfo(String entityNumber) {
        EntityMetaInfo contractInfoMeta = ChangeDetailMatcher.super.metaInfo(entityNumber);
        contractInfoMeta.setEmployeeModel("0");
        contractInfoMeta.setMainProField("employee");
        return contractInfoMeta;
    }
}
