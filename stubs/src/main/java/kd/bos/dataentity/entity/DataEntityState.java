/*
 * Stand-in for the host's data-entity state: the loaded-from-database flag, the dirty flags of the
 * properties set since the object was created or loaded (bit per property ordinal, as long words),
 * change flags, snapshots and entry paging.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {
    private DynamicObjectType type;
    private boolean fromDatabase;
    private BitSet dirty = new BitSet();
    private long[] bizChangeFlags = new long[0];
    private long instanceId;
    private boolean removedItems;
    private PkSnapshotSet pkSnapshotSet;
    private Map<String, EntryInfo> entryInfos;

    void setType(DynamicObjectType type) {
        this.type = type;
    }

    void markDirty(IDataEntityProperty property) {
        if (property.getOrdinal() >= 0) {
            dirty.set(property.getOrdinal());
        }
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Whether any property was set since the object was created or loaded. */
    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    /** The properties set since the object was created or loaded. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getOrdinal() >= 0 && dirty.get(property.getOrdinal())) {
                changed.add(property);
            }
        }
        return changed;
    }

    /** Marks every property dirty, or none. */
    public void setDirty(boolean value) {
        dirty.clear();
        for (IDataEntityProperty property : type.getProperties()) {
            if (value && property.getOrdinal() >= 0) {
                dirty.set(property.getOrdinal());
            }
        }
    }

    public long[] getDirtyFlags() {
        return dirty.toLongArray();
    }

    public void setDirtyFlags(long[] dirtyFlags) {
        this.dirty = BitSet.valueOf(dirtyFlags);
    }

    public long[] getBizChangeFlags() {
        return bizChangeFlags;
    }

    public void setBizChangeFlags(long[] bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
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
