/*
 * Wraps one ListShowParameter for beforeShowPermFileF7 hooks. It stays null until setLsp runs, and
 * the getter returns that same instance.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "权限文件F7选择框展示事件参数")
public class ShowPermFileF7EventArgs {

    private ListShowParameter lsp;

    public ListShowParameter getLsp() {
        return lsp;
    }

    public void setLsp(ListShowParameter lsp) {
        this.lsp = lsp;
    }
}
