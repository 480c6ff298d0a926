/* Stand-in for the host's result of one validator: its error messages. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;

public class ValidateResult {
    private final List<OperateInfo> errors = new ArrayList<>();

    public void addErrorInfo(OperateInfo info) {
        errors.add(info);
    }

    public List<OperateInfo> getAllErrorInfo() {
        return errors;
    }
}
