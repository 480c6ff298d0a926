/*
 * Reload step that copies the field value exactly as the loaded record holds it onto the row, with
 * no language handling.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 隐私字段明文加载：行上的隐私字段取所在实体保存的明文值
 */
public class QueryPrivacyFiledLoader extends QuerySpecialFielder {

    public QueryPrivacyFiledLoader(boolean reload) {
        super(reload);
    }

    @Override
    protected Object fieldValue(DynamicObject stored, QueryFieldInfo fieldInfo) {
        return stored.get(fieldInfo.getFieldName());
    }
}
