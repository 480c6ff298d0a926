/* Stand-in for the host's before-operation event arguments. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
