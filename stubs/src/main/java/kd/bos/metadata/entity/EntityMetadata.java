/* Stand-in for the host's entity design metadata: its key, its root entity and its fields, found by key. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<Field<?>> items = new ArrayList<>();
    private final Object rootEntity;
    private String key;

    public EntityMetadata(Object rootEntity) {
        this.rootEntity = rootEntity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getRootEntity() {
        return rootEntity;
    }

    public List<Field<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String key) {
        for (Field<?> field : items) {
            if (field.getKey().equalsIgnoreCase(key)) {
                return field;
            }
        }
        return null;
    }
}
