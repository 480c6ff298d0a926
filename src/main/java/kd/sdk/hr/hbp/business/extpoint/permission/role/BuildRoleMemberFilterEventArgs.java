/*
 * Carries one QFilter to beforeBuildRoleMemberFilter hooks. It is null until setFilter runs, and a
 * hook may replace it the same way.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "角色成员过滤器构建事件参数")
public class BuildRoleMemberFilterEventArgs {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
