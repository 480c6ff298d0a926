/*
 * Mutable pair of an owner-selecting sub-query and the key list for its placeholders, both null
 * until set.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.List;

/**
 * 多选基础资料过滤信息：选出所属数据的子查询（含 in 占位符）及填入占位符的主键
 */
public class HRMulBaseDataQueryFilterInfo {

    private String selectFieldFilterSql;

    /**
     * The list order gives the order in which keys fill the placeholders.
     */
    private List<Object> idList;

    public String getSelectFieldFilterSql() {
        return selectFieldFilterSql;
    }

    public void setSelectFieldFilterSql(String selectFieldFilterSql) {
        this.selectFieldFilterSql = selectFieldFilterSql;
    }

    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
    }
}
