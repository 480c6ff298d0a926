/*
 * Holds one entity's alias, its table and the fields to select from it. KsqlConfig uses the alias
 * to find table aliases, and uses the table for a field whose own table has no alias under this
 * entity.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询实体中一个物理实体（主实体或关联实体）要取的字段
 */
public class EntitySelectField {
    private String entityNum;
    private String entityAlias;
    private String table;
    /**
     * Keeps insertion order, and that order becomes the column order in the select list.
     */
    private final List<QueryField> queryFields = new ArrayList<>(16);

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    /**
     * 解析不出的字段（null）不加入
     */
    public void addQueryField(QueryField queryField) {
        if (queryField != null) {
            queryFields.add(queryField);
        }
    }

    public List<QueryField> getQueryFields() {
        return queryFields;
    }
}
