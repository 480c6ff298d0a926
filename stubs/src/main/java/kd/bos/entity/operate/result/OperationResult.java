/* Stand-in for the host's operation result: success, message, validator errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success;
    private String message;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds an error and marks the operation failed. */
    public void addErrorInfo(OperateInfo info) {
        ValidateResult result = new ValidateResult();
        result.addErrorInfo(info);
        validateResult.getValidateErrors().add(result);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        validateResult.getValidateErrors().forEach(result -> all.addAll(result.getAllErrorInfo()));
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", message=" + message + "]";
    }
}
