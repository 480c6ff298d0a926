/*
 * Resolves a route key's sharing id from the system property db.sharing.<key>, falling back to
 * "default", and caches each answer in this instance so later property changes are not seen.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 库别配置：路由key对应的物理库共享标识，不同路由key共享标识相同时视为同一逻辑库。
 * 共享标识取自设置 db.sharing.&lt;路由key&gt;，未设置的路由都在默认库上。
 */
public class DBConfigUtil {

    private final Map<String, String> sharingIdCache = new HashMap<>(8);

    /**
     * 获取库别配置的共享标识
     */
    public String getDBConfigSharingId(String dbRouteKey) {
        return sharingIdCache.computeIfAbsent(dbRouteKey, key -> System.getProperty("db.sharing." + key, "default"));
    }
}
