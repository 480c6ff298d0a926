/*
 * Holds the state passed to IReportCustomCalExtPlugin.afterCalDataSet: the computed dataSet, its
 * HRComplexObjContext and an untyped calInfo, plus a result slot a plugin may fill. Every field is
 * a bare holder with no checks or copies.
 */
package kd.sdk.hr.hbp.business.extpoint.report.cal;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表计算明细反查埋点参数
 *
 */
@SdkPublic(scriptName = "报表计算事件参数类")
public class ReportCalDataSetEventArgs {

    /** 计算反查返回的数据结果 **/
    private DataSet dataSet;
    /** 反查上下文 **/
    private HRComplexObjContext context;
    /** 反查计算信息 **/
    private Object calInfo;
    /** 反查返回的数据结果，允许修改 **/
    private DataSet result;

    /**
     * Starts as null, and nothing here falls back to dataSet when no plugin calls setResult.
     */
    public DataSet getResult() {
        return result;
    }

    public void setResult(DataSet result) {
        this.result = result;
    }

    public Object getCalInfo() {
        return calInfo;
    }

    public void setCalInfo(Object calInfo) {
        this.calInfo = calInfo;
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    public void setContext(HRComplexObjContext context) {
        this.context = context;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
