/* Stand-in for the host's JSON serialization helper (jackson, which honours @JsonIgnore). */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDException;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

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
}
