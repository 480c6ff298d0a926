/*
 * Hands out one shared HRMPRestHighLevelClient per tenant, account and region key, built from the
 * current RequestContext. Each call first reads the server config map through a ten-minute cache
 * and reduces its connection fields to a fingerprint. The cached client is reused only while that
 * fingerprint still matches. Otherwise it is rebuilt under a per-key lock, with the old client
 * closed first. The three static maps share the same key, and closeAllClients empties the client
 * and config maps, so clients returned here are closed by the factory's close methods.
 */
package kd.hr.hbp.business.service.query.es.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.common.util.EsCommonUtils;

/**
 * ES Client 工厂类（带缓存）
 * <p>
 * 按 租户ID + 账套ID + region 维度缓存 ES 客户端实例，避免重复创建连接。
 * 配置 Map 带 TTL 缓存；连接相关配置（ip/port/username/password/urls/schema）变化时，
 * 关闭旧客户端并重建。
 * </p>
 */
public class RestHighLevelClientFactory {

    private static final Log LOGGER = LogFactory.getLog(RestHighLevelClientFactory.class);

    /**
     * 客户端实例缓存
     * key: tenantId + "_" + accountId + "_" + region
     * value: HRMPRestHighLevelClient 实例
     */
    private static final ConcurrentHashMap<String, ClientEntry> CLIENT_CACHE = new ConcurrentHashMap<>(16);

    /**
     * 锁对象，用于缓存操作同步
     * 按 tenantId_accountId_region 分片加锁，避免全局锁竞争
     */
    private static final ConcurrentHashMap<String, Object> LOCK_MAP = new ConcurrentHashMap<>(16);

    /**
     * 配置缓存（tenantId_accountId_region → 配置 Map），带 TTL 控制
     */
    private static final ConcurrentHashMap<String, ConfigCacheEntry> CONFIG_CACHE = new ConcurrentHashMap<>(4);

    /**
     * 配置缓存 TTL：10分钟
     */
    private static final long CONFIG_CACHE_TTL_MS = 10 * 60 * 1000L;

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private RestHighLevelClientFactory() {
    }

    /**
     * 获取默认ES客户端实例
     *
     * @return HRMPRestHighLevelClient 实例
     */
    public static HRMPRestHighLevelClient getClient() {
        // The no-argument forms always use the region "hr".
        return getClient("hr");
    }

    /**
     * 获取指定region的ES客户端实例
     *
     * @param region 环境，如 hr、hrone
     * @return HRMPRestHighLevelClient 实例
     */
    public static HRMPRestHighLevelClient getClient(String region) {
        // 按 tenantId + accountId + region 维度缓存
        String tenantKey = buildTenantKey(region);

        // 获取配置（缓存过期才重新拉取，否则直接读缓存）
        Map<String, String> configMap = getCachedConfig(tenantKey, region);

        // 构建配置指纹（用于热更新检测）
        String configFingerprint = buildConfigFingerprint(configMap);

        // 快速路径：缓存命中且配置未变更
        ClientEntry entry = CLIENT_CACHE.get(tenantKey);
        // Lock-free fast path: a hit whose fingerprint matches the freshly read config is returned
        // without touching LOCK_MAP. Because the config comes through the TTL cache, a changed
        // server config is noticed only after its cache entry expires, at most about ten minutes
        // later.
        if (entry != null && entry.isValid(configFingerprint)) {
            entry.updateAccessTime();
            return entry.getClient();
        }

        // 获取锁对象
        Object lock = LOCK_MAP.computeIfAbsent(tenantKey, k -> new Object());
        // One lock object per key, so builds for different tenants or regions run in parallel,
        // while two threads on the same key cannot both create a client.
        synchronized (lock) {
            // 双重检查
            entry = CLIENT_CACHE.get(tenantKey);
            // Re-checked inside the lock because another thread may have rebuilt the entry between
            // the fast path and acquiring the lock; without it the same key would get two clients
            // and one would never be closed.
            if (entry != null && entry.isValid(configFingerprint)) {
                entry.updateAccessTime();
                return entry.getClient();
            }

            // 配置变更，关闭旧客户端
            if (entry != null) {
                // A non-null entry here means its fingerprint no longer matches, so the old client
                // is closed before being replaced.
                LOGGER.info("ES config changed for tenant [{}], rebuilding client.", tenantKey);
                closeClientQuietly(entry.getClient());
            }

            // 创建新客户端并缓存
            HRMPRestHighLevelClient newClient = ESUtil.createRestHighLevelClient(configMap);
            // Stores the new fingerprint with the client, so the next call with unchanged
            // connection settings takes the fast path.
            CLIENT_CACHE.put(tenantKey, new ClientEntry(newClient, configFingerprint));
            LOGGER.info("ES client created for tenant [{}].", tenantKey);
            return newClient;
        }
    }

    /**
     * 关闭当前租户的客户端
     */
    public static void closeClient() {
        closeClient("hr");
    }

    /**
     * 关闭指定region的客户端
     *
     * @param region 环境
     */
    public static void closeClient(String region) {
        String tenantKey = buildTenantKey(region);
        // Removed from the cache first, so later getClient calls build a new client rather than
        // return the closed one. The key's CONFIG_CACHE and LOCK_MAP entries stay, so the next
        // build reuses the cached config until its TTL runs out.
        ClientEntry entry = CLIENT_CACHE.remove(tenantKey);
        if (entry != null) {
            closeClientQuietly(entry.getClient());
            LOGGER.info("ES client closed for tenant [{}].", tenantKey);
        }
    }

    /**
     * 关闭所有客户端
     */
    public static void closeAllClients() {
        // Removes and closes every cached client under its key's lock, then clears the config
        // cache, so the next getClient rereads the config and rebuilds from scratch. Lock objects
        // stay, so each key keeps a single lock.
        for (String tenantKey : CLIENT_CACHE.keySet()) {
            Object lock = LOCK_MAP.computeIfAbsent(tenantKey, k -> new Object());
            synchronized (lock) {
                ClientEntry entry = CLIENT_CACHE.remove(tenantKey);
                if (entry != null) {
                    closeClientQuietly(entry.getClient());
                    LOGGER.info("ES client closed for tenant [{}].", tenantKey);
                }
            }
        }
        CONFIG_CACHE.clear();
    }

    /**
     * 获取当前租户客户端缓存数量
     *
     * @return 缓存数量
     */
    public static int getCacheSize() {
        return CLIENT_CACHE.size();
    }

    // ==================== 私有方法 ====================

    /**
     * 构建租户缓存 key
     * key = tenantId + "_" + accountId + "_" + region，为空的部分以空串代替
     *
     * @param region 环境
     * @return 缓存 key
     */
    private static String buildTenantKey(String region) {
        // The tenant and account come from the current request context rather than from
        // parameters, so the same region maps to different clients per tenant.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        // Null ids become empty strings; a context with neither id and region "hr" yields the key
        // "__hr".
        if (tenantId == null) {
            tenantId = "";
        }
        if (accountId == null) {
            accountId = "";
        }
        return tenantId + "_" + accountId + "_" + region;
    }

    /**
     * 构建配置指纹（基于连接相关参数的拼接，用于热更新检测）
     *
     * @param configMap 配置 Map
     * @return 配置指纹字符串
     */
    private static String buildConfigFingerprint(Map<String, String> configMap) {
        // Only connection fields go into the fingerprint, joined with "|". For example, ip "h1"
        // and port "9200" with no other keys give "h1|9200||||". Changing shard or replica
        // settings therefore never rebuilds the client, while a password change does.
        StringBuilder sb = new StringBuilder();
        sb.append(configMap.getOrDefault("ip", ""));
        sb.append("|");
        sb.append(configMap.getOrDefault("port", ""));
        sb.append("|");
        sb.append(configMap.getOrDefault("username", ""));
        sb.append("|");
        sb.append(configMap.getOrDefault("password", ""));
        sb.append("|");
        sb.append(configMap.getOrDefault("urls", ""));
        sb.append("|");
        sb.append(configMap.getOrDefault("schema", ""));
        return sb.toString();
    }

    /**
     * 获取配置（带 TTL 缓存）
     *
     * <p>缓存不存在或过期时，通过 {@link EsCommonUtils#getServerConfig(String)} 重新拉取配置并缓存</p>
     *
     * @param cacheKey tenantKey（格式：tenantId_accountId_region）
     * @param region   环境标识
     * @return 配置 Map
     */
    private static Map<String, String> getCachedConfig(String cacheKey, String region) {
        // Serves the cached map while it is younger than CONFIG_CACHE_TTL_MS; a missing or expired
        // entry triggers a fresh EsCommonUtils.getServerConfig call. Concurrent callers after
        // expiry may each fetch, and the last put wins.
        ConfigCacheEntry cacheEntry = CONFIG_CACHE.get(cacheKey);
        if (cacheEntry != null && !cacheEntry.isExpired()) {
            return cacheEntry.getConfigMap();
        }

        // 拉取最新配置
        Map<String, String> configMap = EsCommonUtils.getServerConfig(region);

        // 更新缓存
        CONFIG_CACHE.put(cacheKey, new ConfigCacheEntry(configMap));
        // The returned map is the same instance stored in the cache, shared by later callers until
        // it expires.
        return configMap;
    }

    /**
     * 安全关闭客户端（内部方法，忽略关闭异常）
     */
    private static void closeClientQuietly(HRMPRestHighLevelClient client) {
        // Each close step has its own try, so a failure closing the low-level RestClient still
        // lets the wrapper's close run. Errors are logged and never rethrown.
        if (client != null) {
            try {
                client.getRestClient().close();
            } catch (Exception e) {
                LOGGER.error("Failed to close ES RestClient.", e);
            }
            try {
                client.close();
            } catch (Exception e) {
                LOGGER.error("Failed to close ES client.", e);
            }
        }
    }

    /**
     * 客户端缓存项
     * 记录客户端实例和配置指纹（用于热更新检测）
     */
    private static class ClientEntry {
        private final HRMPRestHighLevelClient client;
        private final String configFingerprint;
        /**
         * Volatile because fast-path hits update it outside any lock.
         */
        private volatile long lastAccessTime;

        ClientEntry(HRMPRestHighLevelClient client, String configFingerprint) {
            this.client = client;
            this.configFingerprint = configFingerprint;
            this.lastAccessTime = System.currentTimeMillis();
        }

        HRMPRestHighLevelClient getClient() {
            return client;
        }

        /**
         * 检查缓存是否有效（配置指纹匹配）
         */
        boolean isValid(String currentFingerprint) {
            // A null stored fingerprint never matches, which would force a rebuild on every call.
            return configFingerprint != null && configFingerprint.equals(currentFingerprint);
        }

        void updateAccessTime() {
            this.lastAccessTime = System.currentTimeMillis();
        }

        long getLastAccessTime() {
            return lastAccessTime;
        }
    }

    /**
     * 配置缓存项
     */
    private static class ConfigCacheEntry {
        private final Map<String, String> configMap;

        /**
         * Set once at construction, so the TTL counts from when the config was fetched, not from
         * its last use.
         */
        private final long createTime;

        ConfigCacheEntry(Map<String, String> configMap) {
            this.configMap = configMap;
            this.createTime = System.currentTimeMillis();
        }

        Map<String, String> getConfigMap() {
            return configMap;
        }

        boolean isExpired() {
            // The comparison is strictly greater, so an entry exactly 600000 ms old is still
            // served.
            return System.currentTimeMillis() - createTime > CONFIG_CACHE_TTL_MS;
        }
    }
}
