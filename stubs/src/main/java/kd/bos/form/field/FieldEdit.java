/* Stand-in for the host's runtime field editor: bound to a field, in an entry when it has an entry key, with a display name. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;
    private LocaleString displayName;

    public FieldEdit() {
    }

    public FieldEdit(String key, LocaleString displayName) {
        super(key);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
