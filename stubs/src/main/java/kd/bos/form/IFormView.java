/* Stand-in for the host's form view: shows one data model, opens forms, runs operations. */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    IDataModel getModel();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    <T> T getService(Class<T> serviceClass);
}
