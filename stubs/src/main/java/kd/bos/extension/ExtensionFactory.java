/*
 * Stand-in for the host's extension factory: per extension interface, the implementations the
 * loaded apps register by name (the host reads them from the apps' extension configuration).
 */
package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class ExtensionFactory<T> {
    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();
    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, t -> new ExtensionFactory<T>());
    }

    /** Registers an implementation under a name, as the host does from an app's extension configuration. */
    public void register(String name, T extension) {
        extensions.put(name, extension);
    }

    public T getExtension(String name) {
        T extension = extensions.get(name);
        if (extension == null) {
            throw new KDException("no extension registered under the name " + name);
        }
        return extension;
    }
}
