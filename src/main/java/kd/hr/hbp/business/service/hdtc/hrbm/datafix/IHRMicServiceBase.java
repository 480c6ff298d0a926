/*
 * Base contract for data-fix services; test() reports enablement and defaults to true.
 */
package kd.hr.hbp.business.service.hdtc.hrbm.datafix;

public interface   IHRMicServiceBase {

    /**
     * 是否启用服务
     */
    default Boolean test(){
        return true;
    }
}
