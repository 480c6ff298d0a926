/*
 * Reuses the base entity metadata lookup, then marks it with employee model "1" and main field
 * "assignment" for assignment-keyed matchers.
 */
package kd.hr.hbp.business.coordination.api;

import kd.hr.hbp.business.coordination.model.EntityMetaInfo;

/**
 * 任职的specialMatcher.
 */
public interface AssignmentAttachMatcher extends ChangeDetailMatcher {

    @Override
    default EntityMetaInfo metaInfo(String entityNumber) {
        EntityMetaInfo contractInfoMeta = ChangeDetailMatcher.super.metaInfo(entityNumber);
        contractInfoMeta.setEmployeeModel("1");
        contractInfoMeta.setMainProField("assignment");
        return contractInfoMeta;
    }
}
