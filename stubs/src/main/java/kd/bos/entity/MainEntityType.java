/* Stand-in for the host's main entity type: the entity and, by key, every entry type under it. */
package kd.bos.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String appId;
    private String inheritPath;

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

    public String getBizAppNumber() {
        return appId;
    }

    /** Comma-separated ids of the templates the entity inherits, nearest last. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public boolean isInheritFrom(String templateId) {
        return inheritPath != null && Arrays.asList(inheritPath.split(",")).contains(templateId);
    }

    /** Every field of the entity and of its entries (not the entry properties themselves), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : allEntities.values()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof ICollectionProperty) || property instanceof MulBasedataProp) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }
}
