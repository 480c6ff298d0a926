/*
 * Carries one field of a migrated row: its name, value and type, plus slots for a related id, the
 * owning row key, a custom value and a custom error text. The setters for name, value and type
 * return this so calls can be chained, while the other setters return nothing.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;

/**
 *@description 数据迁移映射属性字段Bean
 *
 */
public class FieldBean implements Serializable {

    private static final long serialVersionUID = -4032950381108985466L;

    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 字段值
     */
    private Object fieldValue;
    /**
     * 字段类型
     */
    private String fieldType;
    /**
     * 当字段类型为 fieldType=RelF7时 该字段存储恢复RelF7类型的数据id用于关联基础资料id
     */
    private Object relF7IdVal;

    /**
     * 实体行主键
     */
    private Object parentId;

    /**
     * 可根据此字段获取自定义值
     */
    private Object customValue;
    /**
     * 自定义错误信息
     */
    private String customErrorMsg;

    public FieldBean() {
    }

    public FieldBean(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FieldBean setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    /**
     * For a multi-language field such as name, TransferFieldErrPromptBo.getFieldBoList reads this
     * value as nested FieldBeans, one per language code held in their fieldName. The value may be
     * a JSONArray, a JSONObject with a fieldBoList key, or a List.
     */
    public FieldBean setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
        return this;
    }

    public String getFieldType() {
        return fieldType;
    }

    public FieldBean setFieldType(String fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public Object getRelF7IdVal() {
        return relF7IdVal;
    }

    public void setRelF7IdVal(Object relF7IdVal) {
        this.relF7IdVal = relF7IdVal;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setCustomValue(Object customValue) {
        this.customValue = customValue;
    }

    public String getCustomErrorMsg() {
        return customErrorMsg;
    }

    /**
     * When non-empty, this text replaces the field value as the missing data shown in the error
     * prompt.
     */
    public void setCustomErrorMsg(String customErrorMsg) {
        this.customErrorMsg = customErrorMsg;
    }
}
