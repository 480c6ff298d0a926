/*
 * Stand-in for the host's JSON serialization helper (jackson, which honours @JsonIgnore) and its base64
 * form (Java serialization; a data entity inside is written as its entity name and values).
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDException;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .addMixIn(kd.bos.dataentity.entity.DynamicObject.class, DynamicObjectMixIn.class);

    /** A data entity is written by its primary key, not through its type's back references. */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties({"dataEntityType", "dynamicObjectType", "parent", "dataEntityState"})
    private abstract static class DynamicObjectMixIn {
    }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** A data entity inside a base64 value: its entity name and its simple and reference values. */
    private static class EntityValues implements java.io.Serializable {
        private final String entityName;
        private final java.util.HashMap<String, Object> values = new java.util.HashMap<>();

        EntityValues(kd.bos.dataentity.entity.DynamicObject object) {
            entityName = object.getDynamicObjectType().getName();
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
                if (!(property instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    values.put(property.getName(), object.get(property.getName()));
                }
            }
        }
    }

    public static String serializeToBase64(Object obj) {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes) {
                 {
                     enableReplaceObject(true);
                 }

                 @Override
                 protected Object replaceObject(Object value) {
                     return value instanceof kd.bos.dataentity.entity.DynamicObject
                             ? new EntityValues((kd.bos.dataentity.entity.DynamicObject) value) : value;
                 }
             }) {
            out.writeObject(obj);
            out.flush();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64))) {
                    {
                        enableResolveObject(true);
                    }

                    @Override
                    protected Object resolveObject(Object value) {
                        if (!(value instanceof EntityValues)) {
                            return value;
                        }
                        EntityValues entity = (EntityValues) value;
                        kd.bos.dataentity.entity.DynamicObject object = new kd.bos.dataentity.entity.DynamicObject(
                                kd.bos.entity.EntityMetadataCache.getDataEntityType(entity.entityName));
                        entity.values.forEach(object::set);
                        return object;
                    }
                }) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, e.getMessage());
        }
    }
}
