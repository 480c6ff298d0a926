/*
 * Describes one selected field. The constructor sets its names, while the table, key column and
 * the multi-language and split flags are set afterwards. KsqlConfig reads alias, table and dbField
 * to write columns, and QueryKSqlTableParse groups tables by the two flags.
 */
package kd.hr.hbp.business.service.query.ksql;

/**
 * 查询实体的一个取数字段：视图别名、实体上的字段路径、KSQL 别名、库字段及其所在物理表
 */
public class QueryField {
    private final String alias;
    private final String originField;
    private final String convertFieldAlias;
    private final String dbField;
    /**
     * Null until setTable is called; KsqlConfig checks it against the entity's table alias map and
     * its main-table prefix.
     */
    private String table;
    private String pkDbField;
    /**
     * When true and the field is selected, KsqlConfig adds its table to the tables the from clause
     * must join.
     */
    private boolean multiLanguage;
    /**
     * When true, getSplitTables lists this field's table.
     */
    private boolean splitField;
    private String fieldEntityAlias;

    /**
     * @param alias             视图中的字段别名，如 d.name
     * @param originField       字段在所属实体上的路径，如 name
     * @param convertFieldAlias KSQL 中使用的字段别名
     * @param dbField           库字段名
     */
    public QueryField(String alias, String originField, String convertFieldAlias, String dbField) {
        this.alias = alias;
        this.originField = originField;
        this.convertFieldAlias = convertFieldAlias;
        this.dbField = dbField;
    }

    /** 字段所属实体的别名（编辑实体编码或关联实体别名） */
    public String getFieldEntityAlias() {
        return fieldEntityAlias;
    }

    public void setFieldEntityAlias(String fieldEntityAlias) {
        this.fieldEntityAlias = fieldEntityAlias;
    }

    public String getAlias() {
        return alias;
    }

    public String getDbField() {
        return dbField;
    }

    public String getTable() {
        return table;
    }

    public boolean isMultiLanguage() {
        return multiLanguage;
    }

    public boolean isSplitField() {
        return splitField;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public void setPkDbField(String pkDbField) {
        this.pkDbField = pkDbField;
    }

    public void setMultiLanguage(boolean multiLanguage) {
        this.multiLanguage = multiLanguage;
    }

    public void setSplitField(boolean splitField) {
        this.splitField = splitField;
    }
}
