package kd.sdk.hr.hbp.business.extpoint.report.cal;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表导出插件埋点
 *
 */
@SdkPlugin(name = "报表导出插件埋点")
@SdkPublic(scriptName = "报表导出插件")
public interface IReportExportExtPlugin {

    /**
     * 导出excel创建excel前埋点
     *
     * @param args {@link ReportExportExtEventArgs}
     */
    void beforeCreateExcel(ReportExportExtEventArgs args);
}
