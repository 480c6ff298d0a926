/* Stand-in for the host's main entity type: the entity and, by key, every entry type under it. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String appId;
    private LocaleString displayName;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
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

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
