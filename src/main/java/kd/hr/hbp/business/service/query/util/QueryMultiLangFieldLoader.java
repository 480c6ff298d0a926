/*
 * Reload step for multi-language fields: the loaded record's locale string gives the value for the
 * current language, which is then written back to the row.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多语言字段值加载：开启重新加载时，行上的多语言字段取当前语言的值
 */
public class QueryMultiLangFieldLoader extends QuerySpecialFielder {

    public QueryMultiLangFieldLoader(boolean reload) {
        super(reload);
    }

    @Override
    protected Object fieldValue(DynamicObject stored, QueryFieldInfo fieldInfo) {
        return stored.getLocaleString(fieldInfo.getFieldName()).getLocaleValue();
    }
}
