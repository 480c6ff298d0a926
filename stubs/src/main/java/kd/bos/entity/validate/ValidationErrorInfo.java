/* Stand-in for the host's validation error about one data entity of an operation. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidationErrorInfo extends OperateInfo {
    private final ErrorLevel level;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String validatorKey,
            String title, String message, ErrorLevel level) {
        super(pkValue, message);
        this.level = level;
    }
}
