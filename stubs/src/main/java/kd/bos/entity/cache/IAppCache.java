/* Stand-in for the host's per-app cache: values with a life in seconds. */
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
