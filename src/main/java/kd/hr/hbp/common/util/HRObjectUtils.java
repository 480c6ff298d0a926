/*
 * Null-tolerant object helpers: an emptiness test across text, collections, maps and object
 * arrays, a null-safe equality check, and a deep copy made by writing the object to an in-memory
 * Java serialization stream and reading it back.
 */
package kd.hr.hbp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * 对象工具。
 */
public class HRObjectUtils {
    /**
     * null、空串、空集合、空映射与空数组为空。
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Only reference arrays are tested; an empty primitive array such as int[0], and any other
        // object, count as non-empty.
        return object instanceof Object[] && ((Object[]) object).length == 0;
    }

    /**
     * 两个对象相等：同为 null，或 equals 为真。
     */
    public static boolean equals(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * 深拷贝：按 Java 序列化复制对象，对象及其内容须可序列化。
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before its bytes are read, which flushes everything
            // written into the buffer.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A serialization failure, such as a non-Serializable field (NotSerializableException
            // is an IOException), surfaces as an unchecked IllegalStateException naming the class.
            throw new IllegalStateException("clone failed: " + object.getClass().getName(), e);
        }
    }
}
