/*
 * Mutable bean with the result of one smart search: the total hit count, the hit rows and the sort
 * values of the last hit. The total is a primitive and starts at 0, while the list and the array
 * stay null until set.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 智能搜索结果。
 */
public class SmartSearchResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 命中总数
     */
    private long total;

    /**
     * 命中数据（检索字段已加高亮标签）
     */
    private List<Map<String, Object>> dataList;

    /**
     * 最后一条命中的排序值，供分段获取下一段
     */
    private Object[] sortValues;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public Object[] getSortValues() {
        return sortValues;
    }

    /**
     * The array reference is stored as given, so later changes by the caller show through.
     */
    public void setSortValues(Object[] sortValues) {
        this.sortValues = sortValues;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array's elements rather than its identity, and prints "null"
        // for an unset array.
        return "SmartSearchResp{" + "total=" + total + ", " + "dataList=" + dataList + ", " + "sortValues=" + java.util.Arrays.toString(sortValues) + "}";
    }
}
