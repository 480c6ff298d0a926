/* Stand-in for the host's JSON serialization helper (jackson, which honours @JsonIgnore). */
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

    public static String serializeToBase64(Object obj) {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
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
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e, e.getMessage());
        }
    }
}
