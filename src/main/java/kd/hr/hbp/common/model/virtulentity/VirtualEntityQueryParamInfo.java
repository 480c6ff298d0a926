/*
 * Mutable parameters for a virtual-entity query: the selected fields, the column dimensions, the
 * paging start and limit, and the summary settings. start and limit are primitive ints that start
 * at 0. summaryQueryParamInfo is null until set.
 */
package kd.hr.hbp.common.model.virtulentity;

import java.util.List;

/**
 * 虚拟实体查询参数
 */
public class VirtualEntityQueryParamInfo {
    private List<VirtualFieldInfo> selectedFieldInfoList;
    private List<VirtualFieldInfo> columnDimensionList;
    private int start;
    private int limit;
    private SummaryQueryParamInfo summaryQueryParamInfo;

    public List<VirtualFieldInfo> getSelectedFieldInfoList() {
        return selectedFieldInfoList;
    }

    public List<VirtualFieldInfo> getColumnDimensionList() {
        return columnDimensionList;
    }

    public int getStart() {
        return start;
    }

    /**
     * The paging offset; this class does not check its range.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * The paging page size; this class does not check its range.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public SummaryQueryParamInfo getSummaryQueryParamInfo() {
        return summaryQueryParamInfo;
    }

    public void setSummaryQueryParamInfo(SummaryQueryParamInfo summaryQueryParamInfo) {
        this.summaryQueryParamInfo = summaryQueryParamInfo;
    }
}
