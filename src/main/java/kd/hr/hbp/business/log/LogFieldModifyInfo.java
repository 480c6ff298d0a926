/*
 * Carries one changed field's old value, new value and display name. The owning entity's modify
 * record and the field name are set afterwards through setters. Jackson's @JsonIgnore keeps both
 * out of JSON, so serialized output holds only the three constructor values.
 */
package kd.hr.hbp.business.log;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 字段修改信息：修改前的值、修改后的值和字段名称，挂在所属实体的修改记录上
 */
public class LogFieldModifyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object oldValue;

    private Object newValue;

    private String displayName;

    /**
     * The back-reference to the owning entity's modify record is left out of JSON output and is
     * filled by setEntity after construction.
     */
    @JsonIgnore
    private LogEntityModifyInfo entity;

    @JsonIgnore
    private String fieldName;

    public LogFieldModifyInfo(Object oldValue, Object newValue, String displayName) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.displayName = displayName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    @JsonIgnore
    public LogEntityModifyInfo getEntity() {
        return entity;
    }

    @JsonIgnore
    public void setEntity(LogEntityModifyInfo entity) {
        this.entity = entity;
    }

    @JsonIgnore
    public String getFieldName() {
        return fieldName;
    }

    @JsonIgnore
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
