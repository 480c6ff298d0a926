package kd.hr.hbp.common.model.virtulentity;

import kd.bos.algo.DataSet;

/**
 * 汇总查询结果
 */
public class SummaryQueryResultInfo {
    private DataSet dataSet;
    private boolean allData;

    public DataSet getDataSet() {
        return dataSet;
    }

    public boolean isAllData() {
        return allData;
    }
}
