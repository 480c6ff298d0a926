/*
 * Holds one named value of a document row, optionally tagged with an EsDataType; nothing changes
 * it after construction.
 */
package kd.hr.hbp.business.service.query.es.request;

import kd.hr.hbp.business.service.query.es.EsDataType;

/**
 * ES中某一行数据的列信息，包括列名称、列值、列类型。
 */
public class ESColumn {

    /**
     * 列名称
     */
    private String columnName;

    /**
     * 列值
     */
    private Object columnValue;

    /**
     * 列类型
     */
    private EsDataType columnType;

    /**
     * 准备一个ES中某一行数据的某一列数据。
     *
     * @param columnName  列名称。
     * @param columnValue 列值。
     */
    public ESColumn(String columnName, Object columnValue) {
        // This form leaves columnType null, so readers of getColumnType must allow for that.
        this.columnName = columnName;
        this.columnValue = columnValue;
    }

    /**
     * 准备一个ES中某一行数据的某一列数据。
     *
     * @param columnName  列名称。
     * @param columnValue 列值。
     * @param columnType  列类型。
     */
    public ESColumn(String columnName, Object columnValue, EsDataType columnType) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.columnType = columnType;
    }

    /**
     * 获取列名称。
     *
     * @return 列名称
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * 获取列值。
     *
     * @return 列值
     */
    public Object getColumnValue() {
        // SaveRequest writes this value into both the doc and the upsert part, and a primary-key
        // column's value becomes the document _id.
        return columnValue;
    }

    /**
     * 获取列类型。
     *
     * @return 列类型
     */
    public EsDataType getColumnType() {
        return columnType;
    }

}
