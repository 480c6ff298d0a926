/* Stand-in for the host's runtime field editor: bound to a field, in an entry when it has an entry key. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
