/*
 * Holds the inputs for one AlgoX query on a single entity: entity number and alias, the row
 * layout, filters, an optional first sort field, and a start/limit page window. Every constructor
 * ends in the seven-argument one, which derives the AlgoX key from the entity number. The temp
 * variant then overwrites that key. All fields stay mutable through setters after construction.
 */
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * @description 算法X的入参参数
 */
public class AlgoXInputParam {
    /**
     * 算法X的标识
     */
    private String algoXKey;
    /**
     * 实体编码
     */
    private String entityNumber;
    /**
     * 别名
     */
    private String entityAlias;
    /**
     * 该实体输入的字段信息
     */
    private RowMeta rowMeta;
    /**
     * 过滤数据筛选
     */
    private List<QFilter> filters;
    /**
     * 首个排序字段
     */
    private SortFieldInfo firstSortField;

    /**
     * 查询开始
     */
    private int start;
    /**
     * Stored as given; no bounds check is made on start or limit.
     */
    private int limit;
    /**
     * Only the temp constructor or setTemp can make this true; the main constructor always resets
     * it to false.
     */
    private boolean isTemp;

    public AlgoXInputParam(String entityNumber,
                           String entityAlias,
                           RowMeta rowMeta,
                           List<QFilter> filters,
                           int start,
                           int limit
    ) {
        // Delegates with a null first sort field, so no sort field is set.
        this(entityNumber, entityAlias, rowMeta, filters, null, start, limit);
    }

    @ExcludeFromJacocoGeneratedReport
    public AlgoXInputParam(String entityNumber,
                           String entityAlias,
                           RowMeta rowMeta,
                           List<QFilter> filters,
                           int start,
                           int limit,
                           boolean isTemp
    ) {
        // The delegated constructor first sets the key to "HR_REPORT" plus the entity number and
        // isTemp to false; both are then overwritten. For entity "abc" the key ends up "abc_temp"
        // whichever isTemp value is passed.
        this(entityNumber, entityAlias, rowMeta, filters, null, start, limit);
        this.algoXKey = entityNumber + "_temp";
        this.isTemp = isTemp;
    }

    public AlgoXInputParam(String entityNumber,
                           String entityAlias,
                           RowMeta rowMeta,
                           List<QFilter> filters,
                           SortFieldInfo firstSortField,
                           int start,
                           int limit
    ) {
        // Example: entity number "abc" gives key "HR_REPORTabc"; the number is appended with no
        // separator.
        this.algoXKey = "HR_REPORT" + entityNumber;
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.rowMeta = rowMeta;
        this.filters = filters;
        this.firstSortField = firstSortField;
        this.start = start;
        this.limit = limit;
        this.isTemp = false;
    }

    public String getAlgoXKey() {
        return algoXKey;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setAlgoXKey(String algoXKey) {
        // Replaces the key derived by the constructors; later reads return this value.
        this.algoXKey = algoXKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    @ExcludeFromJacocoGeneratedReport
    public SortFieldInfo getFirstSortField() {
        return firstSortField;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setFirstSortField(SortFieldInfo firstSortField) {
        this.firstSortField = firstSortField;
    }

    @ExcludeFromJacocoGeneratedReport
    public int getStart() {
        return start;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isTemp() {
        return isTemp;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setTemp(boolean temp) {
        isTemp = temp;
    }
}
