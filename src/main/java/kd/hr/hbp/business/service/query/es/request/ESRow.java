/*
 * Groups one document for bulk writing: a primary-key column whose value becomes the _id, and the
 * data columns that form its content.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.List;

/**
 * ES的某一行的数据信息
 */
public class ESRow {

    /**
     * 主键列信息
     */
    private ESColumn pkColumn;

    /**
     * 数据列信息
     */
    private List<ESColumn> columns;

    /**
     * ES的某一行的数据信息
     *
     * @param pkColumn 主键列信息
     * @param columns 数据
     */
    public ESRow(ESColumn pkColumn, List<ESColumn> columns) {
        // Either part may be null; SaveRequest then leaves out the _id or the whole row.
        this.pkColumn = pkColumn;
        this.columns = columns;
    }

    /**
     * 获取主键列信息
     *
     * @return 主键列信息
     */
    public ESColumn getPkColumn() {
        return pkColumn;
    }

    /**
     * 获取数据
     *
     * @return 数据信息
     */
    public List<ESColumn> getColumns() {
        return columns;
    }
}
