/*
 * Holds configuration key names for the Elasticsearch server entries, plus default index settings
 * and limits used when building indices and queries.
 */
package kd.hr.hbp.business.service.query.es.common;

public class EsConstants {
    /**
     * Prefix under which the server keys below are looked up.
     */
    public static final String SERVER_PREFIX = "elasticsearch.server";
    public static final String SERVER_IP = "ip";
    public static final String SERVER_PORT = "port";
    public static final String SERVER_HTTP_PORT = "httpport";
    public static final String SERVER_INDEX = "index";
    public static final String SERVER_ENABLE = "enable";
    public static final String SERVER_CLUSTERNAME = "clustername";
    public static final String SERVER_TOTAL_FIELDS = "totalfields";
    public static final String SERVER_SHARDS_NUMBER = "shardsnumber";
    public static final String SERVER_REPLICAS_NUMBER = "replicasnumber";
    public static final String SERVER_USERNAME = "username";
    public static final String SERVER_PW = "password";
    public static final String SERVER_HOST = "host";
    public static final String SERVER_SCHEMA = "schema";

    /**
     * Defaults for the index field limit, shard count and replica count when none is configured.
     */
    public static final int DEFAULT_TOTAL_FIELDS = 8000;
    public static final int DEFAULT_SHARDS_NUMBER = 5;
    public static final int DEFAULT_REPLICAS_NUMBER = 2;
    /**
     * Kept as a string, unlike the int defaults above, in line with the string-valued config key
     * it pairs with.
     */
    public static final String DEFULT_MAX_MATCH_SIZE = "10000";// 默认表关联查询其他表时，给的最大值。

    public static final String MAX_MATCH_SIZE_STR = "fulltext.maxmatchsize";// 表关联查询其他表，可支持的最大值。
    public static final String RETRY_SIZE_KEY = "elasticsearch.retry";

    /**
     * Error type text to compare a failed index creation response against.
     */
    public static final String INDEX_ALREADY_EXISTS = "resource_already_exists_exception";

}
