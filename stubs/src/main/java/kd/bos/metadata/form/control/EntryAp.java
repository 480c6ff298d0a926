/* Stand-in for the host's entry grid layout metadata: the entry it shows, its columns and display flags. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    private boolean showSeq;
    private boolean hasOperateIcon;
    private String entryId;
    private EntryEntity entry;

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setHasOperateIcon(boolean hasOperateIcon) {
        this.hasOperateIcon = hasOperateIcon;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public void setEntry(EntryEntity entry) {
        this.entry = entry;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("showSeq", showSeq);
        map.put("hasOperateIcon", hasOperateIcon);
        map.put("entryId", entryId);
        map.put("entry", entry == null ? null : entry.getKey());
        return map;
    }

    /** The grid is keyed like the layout, with one column control per column layout. */
    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : getItems()) {
            grid.getControls().add((Control) item.buildRuntimeControl());
        }
        return grid;
    }
}
