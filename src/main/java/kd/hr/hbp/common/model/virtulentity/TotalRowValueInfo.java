package kd.hr.hbp.common.model.virtulentity;

import kd.bos.algo.DataSet;

/**
 * 合计行结果
 */
public class TotalRowValueInfo {
    private DataSet dataSet;
    private boolean allData;

    public DataSet getDataSet() {
        return dataSet;
    }

    public boolean isAllData() {
        return allData;
    }
}
