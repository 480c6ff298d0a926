/*
 * Describes one field to reload after a query. QuerySpecialFielder uses entityName to load the
 * stored record, uses pkName and fieldName to find row properties, and uses entityAlias as their
 * prefix unless mainEntityField is true. The constructor sets the names; the alias and flags are
 * set afterwards.
 */
package kd.hr.hbp.business.service.query.util;

/**
 * 需要在取数后重新加载值的字段（多语言字段、隐私字段）：所在实体、表组、主键与字段名
 */
public class QueryFieldInfo {

    private final String entityName;

    private final String entityNumber;

    private final String tableGroup;

    private final String pkName;

    private final String pkAlias;

    private final String fieldAlias;

    private final String fieldName;

    /**
     * For example, alias d with pkName id and fieldName name makes the row properties d.id and
     * d.name.
     */
    private String entityAlias;

    /**
     * False until set, so the alias prefix is used by default.
     */
    private boolean mainEntityField;

    private boolean mulField;

    public QueryFieldInfo(String entityName, String entityNumber, String tableGroup, String pkName, String pkAlias,
        String fieldAlias, String fieldName) {
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.tableGroup = tableGroup;
        this.pkName = pkName;
        this.pkAlias = pkAlias;
        this.fieldAlias = fieldAlias;
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getPkName() {
        return pkName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public void setMulField(boolean mulField) {
        this.mulField = mulField;
    }
}
