/*
 * Describes one field selected by a complex-object query: the path used to reach it, the alias it
 * is returned under, its data type and how it takes part in calculation. The three constructors
 * fill progressively more of these values, and the rest are set afterwards through setters. Only
 * the five-argument constructor takes the field type code and the set of referenced aliases.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.Set;

/**
 * 复杂对象查询字段：全路径、别名、字段类型（0普通/1计算依赖/2计算）、数据类型
 */
public class HRComplexObjFieldInfo {
    private String fullPath;
    private String alias;
    private String fieldType;
    private DataTypeEnum dataType;
    /**
     * Both alias sets are stored by reference; no copy is made.
     */
    private Set<String> refFieldAliasSet;
    private Set<String> refFieldIsAnObjPivotIndexSet;
    private TimeZoneInfo timeZoneInfo;
    /**
     * The four boolean flags start as false unless their setters run.
     */
    private boolean anObjPivotIndex;
    private boolean dependField;
    private boolean transfer;
    private boolean number;

    /**
     * Leaves dataType and fieldType null; a caller that reads them must set them first.
     */
    public HRComplexObjFieldInfo(String fullPath, String alias) {
        this.fullPath = fullPath;
        this.alias = alias;
    }

    /**
     * fieldType stays null here, and refFieldAliasSet stays null as well.
     */
    public HRComplexObjFieldInfo(String fullPath, DataTypeEnum dataType, String alias) {
        this.fullPath = fullPath;
        this.dataType = dataType;
        this.alias = alias;
    }

    /**
     * alias is the third argument here but the fourth in the three-argument constructor, so take
     * care with argument order when switching between them.
     */
    public HRComplexObjFieldInfo(String fullPath, String fieldType, String alias, DataTypeEnum dataType, Set<String> refFieldAliasSet) {
        this.fullPath = fullPath;
        this.fieldType = fieldType;
        this.alias = alias;
        this.dataType = dataType;
        this.refFieldAliasSet = refFieldAliasSet;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet;
    }

    public Set<String> getRefFieldIsAnObjPivotIndexSet() {
        return refFieldIsAnObjPivotIndexSet;
    }

    public void setRefFieldIsAnObjPivotIndexSet(Set<String> refFieldIsAnObjPivotIndexSet) {
        this.refFieldIsAnObjPivotIndexSet = refFieldIsAnObjPivotIndexSet;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    public boolean isAnObjPivotIndex() {
        return anObjPivotIndex;
    }

    public void setAnObjPivotIndex(boolean anObjPivotIndex) {
        this.anObjPivotIndex = anObjPivotIndex;
    }

    public boolean isDependField() {
        return dependField;
    }

    public void setDependField(boolean dependField) {
        this.dependField = dependField;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }
}
