/*
 * Supplies the organization-design field names used on entities: every entity number gets the same
 * standard names, built into a fresh FieldNameInfo on each call.
 */
package kd.hr.hbp.business.domain.odc.util;

import kd.hr.hbp.common.odc.FieldNameInfo;

/**
 * 实体上组织设计相关字段的字段名配置，各实体使用标准字段名。
 */
public class FieldConfigMap {

    private FieldConfigMap() {
    }

    /**
     * 实体的字段名信息，每次返回新的对象，其字段值互不影响
     *
     * @param entityNumber 实体编码
     */
    public static FieldNameInfo getFieldName(String entityNumber) {
        return new FieldNameInfo("adminorg", "position", "job", "jobscm", "joblevelscm", "jobgradescm", "joblevel",
                "jobgrade");
    }
}
