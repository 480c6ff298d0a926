/*
 * Looks up one query entity's release record in hrcs_entityreleaseinfo through a single helper
 * that all callers share.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 查询实体发布信息服务：数据源类型（KSQL/ES）、KSQL 查询方式及是否 union 查询
 */
public class EntityReleaseInfoService {

    /**
     * The helper is built once, when the class loads, and is reused by every lookup.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_entityreleaseinfo");

    /**
     * 按查询实体编码取其发布信息，没有发布信息时返回 null
     */
    public static DynamicObject getEntityReleaseInfoByName(String queryEntityNumber) {
        // Filters on queryentity equal to the given number and loads only the four listed fields.
        return SERVICE_HELPER.queryOne("queryentity,datasourcetype,ksqlquerytype,ksqluseunion",
                new QFilter[]{new QFilter("queryentity", "=", queryEntityNumber)});
    }
}
