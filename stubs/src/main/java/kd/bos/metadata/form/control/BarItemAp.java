/* Stand-in for the host's toolbar item of a form's metadata: a control bound to an operation. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
