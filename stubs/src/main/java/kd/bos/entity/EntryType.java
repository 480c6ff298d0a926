/* Stand-in for the host's entry (child row) type; its rows carry the "seq" property. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;

public class EntryType extends EntityType implements IEntryType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    public IDataEntityProperty getSeqProperty() {
        return getProperty("seq");
    }
}
