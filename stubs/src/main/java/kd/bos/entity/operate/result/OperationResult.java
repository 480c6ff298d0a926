/* Stand-in for the host's operation result: success, message, validator errors. */
package kd.bos.entity.operate.result;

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

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", message=" + message + "]";
    }
}
