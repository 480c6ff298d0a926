/*
 * Relation-fix contract: invoke runs the fix from an extension parameter string, while the default
 * rollback does no work and returns an empty result.
 */
package kd.hr.hbp.business.service.hdtc.hrbm.datafix.relfix;

import kd.hr.hbp.business.service.hdtc.hrbm.datafix.IHRMicServiceBase;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;

public interface IRelationModifyService extends IHRMicServiceBase {

    /**
     *
     * @param extendParam    参数拓展
     */
    DataFixRelationResult invoke(String extendParam);

    default DataFixRelationResult rollback(String paramStr){
        return new DataFixRelationResult();
    }



}
