/*
 * Carries one field offered by an analysis object: the entity it comes from, its alias and path, a
 * localized name, and string codes for its value, complex and control types. Every value is set
 * through setters, and the class does no checks or conversions.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 分析对象查询字段
 */
public class QueryFieldCommonBo {
    private String entityNumber;
    private String entityName;
    private String fieldAlias;
    private String fieldPath;
    private LocaleString fieldName;
    private String valueType;
    private String complexType;
    private String controlType;
    private String baseDataNum;
    /**
     * The accessors are named getHRFilterParam and setHRFilterParam. Under the JavaBeans naming
     * rule, the property derived from them is HRFilterParam, which differs from the field name.
     */
    private String hRFilterParam;
    /**
     * Primitive flag that stays false unless set.
     */
    private boolean virtualEntityField;
    /**
     * 是否选中，为空时视为选中
     */
    private Boolean selectedField;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getHRFilterParam() {
        return hRFilterParam;
    }

    public void setHRFilterParam(String hRFilterParam) {
        this.hRFilterParam = hRFilterParam;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    /**
     * Returns the raw wrapper. Callers that treat null as selected must test for it themselves;
     * only Boolean.FALSE counts as unselected.
     */
    public Boolean getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(Boolean selectedField) {
        this.selectedField = selectedField;
    }
}
