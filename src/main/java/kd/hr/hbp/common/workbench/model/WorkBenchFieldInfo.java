/*
 * Mutable bean for one plain dashboard field: its key, its localized name and its field type code,
 * stored exactly as the setters receive them.
 */
package kd.hr.hbp.common.workbench.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 看板字段
 */
public class WorkBenchFieldInfo {
    private String fieldKey;
    private LocaleString fieldName;
    /**
     * A String code, not the WbFieldType object that the card data set types use.
     */
    private String fieldType;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
