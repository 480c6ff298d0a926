/* Stand-in for the host's runtime entry grid: the entry it shows and its column controls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
    private String entryKey;
    private final List<Control> controls = new ArrayList<>();

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<Control> getControls() {
        return controls;
    }
}
