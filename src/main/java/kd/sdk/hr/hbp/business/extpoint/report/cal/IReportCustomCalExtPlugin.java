package kd.sdk.hr.hbp.business.extpoint.report.cal;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表自定义计算插件埋点
 *
 */
@SdkPlugin(name = "报表二开自定义计算插件埋点")
@SdkPublic(scriptName = "报表自定义计算插件")
public interface IReportCustomCalExtPlugin {

    /**
     * 报表计算明细data以后埋点
     *
     * @param args {@link ReportCalDataSetEventArgs}
     */
    void afterCalDataSet(ReportCalDataSetEventArgs args);
}
