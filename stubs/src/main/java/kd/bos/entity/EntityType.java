/* Stand-in for the host's entity type (a main entity or one of its entries). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The entity's display name: the one set, else its number. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
