/* Stand-in for the host's main entity type: the entity and, by key, every entry type under it. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
    }

    /** Adds the entry property; its row type becomes one of this entity's entries. */
    public void registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
        DynamicObjectType itemType = property.getItemType();
        itemType.setParent(this);
        if (itemType instanceof EntityType) {
            allEntities.put(itemType.getName(), (EntityType) itemType);
        }
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
