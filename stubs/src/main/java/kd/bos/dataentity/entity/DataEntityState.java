/* Stand-in for the host's change state of a data entity. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
