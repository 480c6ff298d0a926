package kd.sdk.hr.hbp.business.extpoint.report.cal;

import kd.sdk.annotation.SdkPublic;

/**
 * 报表导出事件参数
 */
@SdkPublic(scriptName = "报表导出事件参数")
public class ReportExportExtEventArgs {
}
