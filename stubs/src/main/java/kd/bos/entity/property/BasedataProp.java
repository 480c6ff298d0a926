/* Stand-in for the host's base-data reference field: its value is the referenced object. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private final DynamicSimpleProperty refIdProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        this.refIdProp = new DynamicSimpleProperty(name + "_id", Long.class, 0L);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The "<name>_id" property holding the referenced object's id (kept while the object is not loaded). */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
