/*
 * Stand-in for the host's data entity state: whether the object came from the database, and the
 * dirty flags of the properties set since then (bit ordinal & 0x3f of long ordinal >> 6).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {
    private final DynamicObjectType type;
    private final boolean fromDatabase;
    private final BitSet dirty;

    DataEntityState(DynamicObjectType type, boolean fromDatabase, BitSet dirty) {
        this.type = type;
        this.fromDatabase = fromDatabase;
        this.dirty = dirty;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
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

    public long[] getDirtyFlags() {
        return dirty.toLongArray();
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
}
