/* Stand-in for the host's sub-entry field: an entry nested in a row of an entry. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
