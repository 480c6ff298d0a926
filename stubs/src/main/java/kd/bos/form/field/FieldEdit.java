/* Stand-in for the host's field editor control: keyed by its field, with a display name. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final LocaleString displayName;

    public FieldEdit(String key, LocaleString displayName) {
        super(key);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
