/*
 * Passed to the beforeSave, onSave and afterSave hooks with a data model and a form view. It
 * carries back a success flag for the caller to read.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "HR管理员权限订阅事件参数")
public class AdminGroupPermSubEventArgs {

    private IDataModel model;
    private IFormView view;
    /**
     * Starts true, and nothing here resets it. A false set by one hook therefore stays for every
     * later reader of the same instance.
     */
    private boolean success = true;

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public AdminGroupPermSubEventArgs(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public AdminGroupPermSubEventArgs() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
