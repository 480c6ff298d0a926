/*
 * Holds the three summary-query settings: the summary flag, the batch number and whether all data
 * is wanted. There is no no-argument constructor, so all three values must be given on creation.
 * The batch number and the all-data flag can be changed afterwards through setters.
 */
package kd.hr.hbp.common.model.virtulentity;

/**
 * 汇总查询参数：是否汇总、批次号、是否查全部
 */
public class SummaryQueryParamInfo {
    private boolean summaryQuery;
    private int summaryQueryBatchNo;
    private boolean allData;

    /**
     * Stores the three values as given, and the constructor checks none of them.
     */
    public SummaryQueryParamInfo(boolean summaryQuery, int summaryQueryBatchNo, boolean allData) {
        this.summaryQuery = summaryQuery;
        this.summaryQueryBatchNo = summaryQueryBatchNo;
        this.allData = allData;
    }

    public int getSummaryQueryBatchNo() {
        return summaryQueryBatchNo;
    }

    public void setSummaryQueryBatchNo(int summaryQueryBatchNo) {
        this.summaryQueryBatchNo = summaryQueryBatchNo;
    }

    public boolean isAllData() {
        return allData;
    }

    public void setAllData(boolean allData) {
        this.allData = allData;
    }
}
