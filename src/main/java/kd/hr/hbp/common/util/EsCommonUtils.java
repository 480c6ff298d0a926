/*
 * Reads Elasticsearch connection and index settings for a region from JVM system properties named
 * es.<region>.<key>. Connection keys that are not set are left out of the map, except schema,
 * which defaults to http. Shard and replica counts default to 1 and 0. Every call reads the
 * properties again and builds a new map.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ES 连接与索引配置。每个区域（region）的配置取自系统参数 es.&lt;region&gt;.&lt;key&gt;：
 * ip、port、urls、schema、username、password；索引的分片与副本数取自
 * es.&lt;region&gt;.number_of_shards 与 es.&lt;region&gt;.number_of_replicas。
 */
public class EsCommonUtils {

    private static final String[] SERVER_KEYS = {"ip", "port", "urls", "schema", "username", "password"};

    /**
     * A private constructor, so the class is used only through its static methods.
     */
    private EsCommonUtils() {
    }

    /**
     * 取区域的连接配置，schema 缺省为 http
     */
    public static Map<String, String> getServerConfig(String region) {
        Map<String, String> config = new HashMap<>(8);
        for (String key : SERVER_KEYS) {
            // For region "hr" and key "ip" the property read is "es.hr.ip".
            String value = System.getProperty("es." + region + "." + key);
            if (value != null) {
                config.put(key, value);
            }
        }
        // Only schema gets a default; the other keys are simply absent when not set.
        config.putIfAbsent("schema", "http");
        return config;
    }

    /**
     * 取区域创建索引时的设置，分片缺省 1、副本缺省 0
     */
    public static Map<String, Object> getIndexSettings(String region) {
        Map<String, Object> settings = new HashMap<>(4);
        // Integer.getInteger also falls back to the default when the property is set but is not a
        // valid integer.
        settings.put("number_of_shards", Integer.getInteger("es." + region + ".number_of_shards", 1));
        settings.put("number_of_replicas", Integer.getInteger("es." + region + ".number_of_replicas", 0));
        return settings;
    }
}
