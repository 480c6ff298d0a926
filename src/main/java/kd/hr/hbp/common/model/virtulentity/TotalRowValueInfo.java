package kd.hr.hbp.common.model.virtulentity;

import kd.bos.algo.DataSet;

/**
 * 虚实体查询结果：数据及是否已取完全部数据
 */
public class TotalRowValueInfo {
    /**
     * The data set together with a flag telling whether all data has been fetched. It has the same
     * shape as SummaryQueryResultInfo, and both values are fixed at construction.
     */
    private final DataSet dataSet;
    private final boolean allData;

    public TotalRowValueInfo(DataSet dataSet, boolean allData) {
        this.dataSet = dataSet;
        this.allData = allData;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public boolean isAllData() {
        return allData;
    }
}
