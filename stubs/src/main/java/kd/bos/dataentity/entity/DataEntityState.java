/* Stand-in for the host's data-entity state: loaded-from-database flag, change flags, snapshots and entry paging. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DataEntityState {
    private boolean fromDatabase;
    private long[] bizChangeFlags = new long[0];
    private long[] dirtyFlags = new long[0];
    private long instanceId;
    private boolean removedItems;
    private PkSnapshotSet pkSnapshotSet;
    private Map<String, EntryInfo> entryInfos;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public long[] getBizChangeFlags() {
        return bizChangeFlags;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }

    public long[] getDirtyFlags() {
        return dirtyFlags;
    }

    public void setDirtyFlags(long[] dirtyFlags) {
        this.dirtyFlags = dirtyFlags;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    public Map<String, EntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(Map<String, EntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }
}
