/* Stand-in for the host's toolbar item of a form's metadata: a control bound to an operation. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private final String operationKey;

    public BarItemAp(String key, String name, String operationKey) {
        super(key, name);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
