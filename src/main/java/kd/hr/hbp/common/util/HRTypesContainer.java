/*
 * Lazily creates one instance per class name by reflection and keeps it in a process-wide
 * concurrent map, so later lookups return the same object.
 */
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按类名创建并缓存单例。
 */
public class HRTypesContainer {
    private static final Log LOG = LogFactory.getLog(HRTypesContainer.class);
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /**
     * 取类名对应的单例，首次使用时以无参构造创建；类不存在或不能创建时返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                // Two threads can both reach this point and each construct an instance. The class
                // needs an accessible no-argument constructor.
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.error("getOrRegisterSingletonInstance error, className:{}", className, e);
                // Failures are logged and return null, and nothing is cached, so a later call
                // tries again.
                return null;
            }
            // putIfAbsent keeps whichever instance was stored first and the other is dropped, so
            // every caller gets the same object.
            Object existing = INSTANCES.putIfAbsent(className, instance);
            instance = existing == null ? instance : existing;
        }
        return (T) instance;
    }
}
