/*
 * Reads an entity's auditcheck flag from hbp_basedataconfig, keyed by entitynumber. It returns the
 * flag either in a map or as a boolean, and getAudit reads it through getStatus.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR基础资料配置：实体是否需要提交审核（auditcheck），配置保存在 hbp_basedataconfig
 */
public class HRBaseDataConfigUtil {

    /**
     * 实体的状态配置，auditcheck：是否需要审核，未配置为false
     */
    public static Map<String, Object> getStatus(String entityNumber) {
        Map<String, Object> status = new HashMap<>(4);
        DynamicObject config = new HRBaseServiceHelper("hbp_basedataconfig").queryOriginalOne("auditcheck",
                new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        // A missing config row counts as false, so the map always holds a non-null Boolean.
        status.put("auditcheck", config != null && config.getBoolean("auditcheck"));
        return status;
    }

    /**
     * 实体是否需要审核
     */
    public static boolean getAudit(String entityNumber) {
        // The unboxing here cannot hit null, because getStatus always stores a Boolean under
        // auditcheck.
        return (Boolean) getStatus(entityNumber).get("auditcheck");
    }
}
