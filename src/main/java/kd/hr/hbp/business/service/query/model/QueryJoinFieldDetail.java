/*
 * Mutable record of where one side of a join condition is stored. It covers the main, entry,
 * sub-entry and split tables with their key columns, the table that really holds the field, and
 * flags for multi-language and main-entity fields. Every value starts null or false and is filled
 * through setters.
 */
package kd.hr.hbp.business.service.query.model;

import kd.hr.hbp.business.service.query.ksql.QueryField;

/**
 * 关联条件一侧字段的物理表信息：主表、分录表、子分录表、分表（多语或分表组）与字段实际所在表
 */
public class QueryJoinFieldDetail {
    /**
     * Each table name and its key column are set as a pair, one pair per level.
     */
    private String mainTable;
    private String mainTablePk;
    private String entryTable;
    private String entryTablePk;
    private String subEntryTable;
    private String subEntryTablePk;
    /**
     * For a multi-language or split-group field, the extra table that holds its value.
     */
    private String splitTable;
    private String fieldRealTable;
    /**
     * False until set.
     */
    private boolean mulangField;
    private boolean mainEntityField;
    /**
     * The resolved QueryField for this side, whose table and flags the caller can read directly.
     */
    private QueryField fieldInfo;

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public String getMainTablePk() {
        return mainTablePk;
    }

    public void setMainTablePk(String mainTablePk) {
        this.mainTablePk = mainTablePk;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public void setEntryTablePk(String entryTablePk) {
        this.entryTablePk = entryTablePk;
    }

    public String getSubEntryTable() {
        return subEntryTable;
    }

    public void setSubEntryTable(String subEntryTable) {
        this.subEntryTable = subEntryTable;
    }

    public void setSubEntryTablePk(String subEntryTablePk) {
        this.subEntryTablePk = subEntryTablePk;
    }

    public String getSplitTable() {
        return splitTable;
    }

    public void setSplitTable(String splitTable) {
        this.splitTable = splitTable;
    }

    public String getFieldRealTable() {
        return fieldRealTable;
    }

    public void setFieldRealTable(String fieldRealTable) {
        this.fieldRealTable = fieldRealTable;
    }

    public boolean isMulangField() {
        return mulangField;
    }

    public void setMulangField(boolean mulangField) {
        this.mulangField = mulangField;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public QueryField getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(QueryField fieldInfo) {
        this.fieldInfo = fieldInfo;
    }
}
