/*
 * Wraps one ListShowParameter for beforeShowRoleF7 hooks and is null until set. getShowParameter
 * returns the held instance, so edits through it are shared with its creator.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "角色F7选择事件参数")
public class ShowRoleF7EventArgs {

    private ListShowParameter showParameter;

    public ListShowParameter getShowParameter() {
        return showParameter;
    }

    public void setShowParameter(ListShowParameter showParameter) {
        this.showParameter = showParameter;
    }
}
