/*
 * Carries a QFilter list for beforeShowRoleMemberList hooks. The getter returns the list itself,
 * so a hook can add filters when the list set in is modifiable.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "角色用户列表过滤事件参数")
public class ShowRoleMemberListEventArgs {

    private List<QFilter> qFilters;

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
