/* Stand-in for the host's multi-select base-data field: rows whose "fbasedataid" references the base data. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The base data entity the field refers to. */
    public kd.bos.entity.BasedataEntityType getComplexType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The item's reference to the base data ("fbasedataid"). */
    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) getItemType().getProperty("fbasedataid");
    }

    /** The base data property shown for the field. */
    public String getDisplayProp() {
        return "name";
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
