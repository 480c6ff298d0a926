/*
 * Gives beforeShowFieldFilterList hooks an entity number string and a ListShowParameter. The
 * parameter comes back as the held instance, so a hook can adjust it directly or replace it with
 * setFsp.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "字段权限选择字段事件参数类")

public class ShowFieldFilterListEventArgs {

    private String entityNum;
    private ListShowParameter fsp;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public ListShowParameter getFsp() {
        return fsp;
    }

    public void setFsp(ListShowParameter fsp) {
        this.fsp = fsp;
    }
}
