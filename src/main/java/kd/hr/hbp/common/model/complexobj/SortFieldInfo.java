/*
 * Describes one sort key: the alias of the field to sort, the direction, and flags marking how the
 * sort is carried out. The three constants are the direction codes. sortord is a plain string,
 * though, and setSortord accepts any value without checking it against them.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/**
 * 排序字段
 */
public class SortFieldInfo {
    public static final String SORTORD_ASC = "asc";

    public static final String SORTORD_DESC = "desc";

    public static final String SORTORD_USER_DEFINED = "userdefined";

    private String fieldAlias;
    private String sortord;
    private DataTypeEnum dataType;
    /**
     * This is a Boolean wrapper, so it is null until set and that state differs from false.
     */
    private Boolean groupField;
    /**
     * Only the list reference is stored; the caller's list is neither copied nor checked.
     */
    private List<String> value;
    /**
     * customSort, dependSort and sqlSort start as false unless set.
     */
    private boolean customSort;
    private boolean dependSort;
    private boolean sqlSort;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getSortord() {
        return sortord;
    }

    public void setSortord(String sortord) {
        this.sortord = sortord;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Boolean getGroupField() {
        return groupField;
    }

    public void setGroupField(Boolean groupField) {
        this.groupField = groupField;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public boolean isCustomSort() {
        return customSort;
    }

    public void setCustomSort(boolean customSort) {
        this.customSort = customSort;
    }

    public boolean isDependSort() {
        return dependSort;
    }

    public void setDependSort(boolean dependSort) {
        this.dependSort = dependSort;
    }

    public boolean isSqlSort() {
        return sqlSort;
    }

    public void setSqlSort(boolean sqlSort) {
        this.sqlSort = sqlSort;
    }
}
