/*
 * Holds one page of an Elasticsearch query result, filled through setters: the document maps and
 * the sort values a caller passes back to get the next page.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.util.List;
import java.util.Map;

/**
 * 查询结果：文档数据与最后一条的排序值（供 search_after 翻页）
 */
public class EsResultVo {

    private List<Map<String, Object>> resultData;

    /**
     * Stays null until setObjSortValues is called.
     */
    private Object[] objSortValues;

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }
}
