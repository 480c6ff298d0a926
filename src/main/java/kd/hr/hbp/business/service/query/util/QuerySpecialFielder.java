/*
 * Base for reloading fields after a query. reloadSpecialField walks each row and field, loads the
 * field's entity by the key found on the row, and asks the subclass for the value to write back.
 * Nothing happens when reloading is off or there are no fields.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 取数后重新加载特殊字段的值：按行上字段所在实体的主键读出该实体的数据，把字段值写回行上
 */
public abstract class QuerySpecialFielder {

    private final boolean reload;

    protected QuerySpecialFielder(boolean reload) {
        this.reload = reload;
    }

    public void reloadSpecialField(DynamicObjectCollection rows, List<QueryFieldInfo> fieldInfos) {
        if (!reload || fieldInfos == null || fieldInfos.isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            for (QueryFieldInfo fieldInfo : fieldInfos) {
                // Main-entity fields sit directly on the row, and other fields sit under their
                // entity alias, as in d.name and d.id.
                String prefix = fieldInfo.isMainEntityField() ? "" : fieldInfo.getEntityAlias() + ".";
                String rowField = prefix + fieldInfo.getFieldName();
                String pkField = prefix + fieldInfo.getPkName();
                // A row that lacks either property, or has no key value, is skipped rather than
                // failing.
                if (row.getDynamicObjectType().getProperty(rowField) == null
                    || row.getDynamicObjectType().getProperty(pkField) == null || row.get(pkField) == null) {
                    continue;
                }
                // Loads once per row and field, even when keys repeat.
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(row.get(pkField), fieldInfo.getEntityName());
                // A key with no stored record leaves the row's value as it was.
                if (stored != null) {
                    row.set(rowField, fieldValue(stored, fieldInfo));
                }
            }
        }
    }

    /**
     * 字段的可显示值
     */
    protected abstract Object fieldValue(DynamicObject stored, QueryFieldInfo fieldInfo);
}
