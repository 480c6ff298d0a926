/*
 * A LinkedHashMap in access order: each get or put moves its entry to the end, so the head is the
 * least recently used entry.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表计算缓存：按访问顺序保留最近使用的条目，超过容量时淘汰最久未用的条目
 */
public class RptLRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = -2513405406451306474L;

    private final int maxSize;

    public RptLRUCache(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This runs after each put. With maxSize 2, the sequence put a, put b, get a, put c evicts
        // b.
        return size() > maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }
}
