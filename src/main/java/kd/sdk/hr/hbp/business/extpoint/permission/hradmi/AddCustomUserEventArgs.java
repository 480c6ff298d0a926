/*
 * Wraps one ListShowParameter for a hook. The getter returns the held instance itself, so a hook
 * may edit it or swap it through setLsp.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

/**
 * 管理员组分配用户自定义过滤埋点方法入参
 */
@SdkPublic(scriptName = "管理员组分配用户自定义过滤埋点方法入参")
public class AddCustomUserEventArgs {

    private ListShowParameter lsp;

    public ListShowParameter getLsp() {
        return lsp;
    }

    public void setLsp(ListShowParameter lsp) {
        this.lsp = lsp;
    }

}
