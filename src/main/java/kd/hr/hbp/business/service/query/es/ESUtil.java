/*
 * Helpers for talking to Elasticsearch. They build REST clients from an ip/port pair or a config
 * map, turn EsMappingProperty lists into mapping JSON, find and cache each cluster's main version,
 * wrap low-level requests in ESResponse, and estimate JSON payload sizes. Version lookups share
 * two static maps keyed by "host:port" strings made from the client's nodes. versionMap holds
 * detected versions, and errorTimes counts failed detections. A version found through any node is
 * reused for every later client that lists that node.
 */
package kd.hr.hbp.business.service.query.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;
import kd.hr.hbp.business.service.query.es.request.ESRequest;
import kd.hr.hbp.business.service.query.es.response.ESInfoResponse;
import kd.hr.hbp.business.service.query.es.response.ESResponse;
import kd.hr.hbp.business.service.query.es.response.ESVersion;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class ESUtil {
    private static final Log LOG = LogFactory.getLog(ESUtil.class);

    // 用于缓存ip/port的错误信息
    private static final Map<String, AtomicInteger> errorTimes = new ConcurrentHashMap<>();
    /**
     * Holds main versions keyed by "host:port". Entries are added with putIfAbsent or as the
     * fallback value, and they are never removed here.
     */
    private static Map<String, Integer> versionMap = new ConcurrentHashMap<>();

    public static RestHighLevelClient createRestHighLevelClient(String ip, int port, String username, String password) {
        // Credentials are attached only when both username and password are non-null. Otherwise
        // the client is built for plain http with no authentication.
        if (username != null && password != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            return new RestHighLevelClient(RestClient.builder(new HttpHost(ip, port)).setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                    // Auth caching is turned off, so the credentials provider is asked for
                    // credentials on each authentication challenge instead of reusing a cached
                    // scheme.
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }));

        }

        return new RestHighLevelClient(RestClient.builder(new HttpHost(ip, port, "http")));
    }

    public static HRMPRestHighLevelClient createRestHighLevelClient(Map<String, String> connConfig) {
        List<HttpHost> httpHosts = getHttpHosts(connConfig);
        // Reads the keys "ip", "port", "urls", "schema", "username" and "password" from the map.
        // getHttpHosts always parses "port", so it must hold a number even when "urls" is used.
        String username = connConfig.get("username");
        String password = connConfig.get("password");
        LOG.info("createRestHighLevelClient httpHosts:{}", httpHosts);
        RestClientBuilder builder = RestClient.builder(httpHosts.toArray(new HttpHost[0]));
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The credentials provider is always installed. It stays empty when either credential is
        // missing, so requests then go out without authentication.
        if (username != null && password != null) {
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        }
        // The timeouts are in milliseconds: 5 s to connect, 60 s of socket inactivity, and 5 s to
        // get a pooled connection.
        builder.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder
                .setConnectTimeout(5000)
                .setSocketTimeout(60000)
                .setConnectionRequestTimeout(5000));

        builder.setHttpClientConfigCallback(httpClientBuilder -> {
            // 最大连接，能够被连接池控制的最大连接数
            httpClientBuilder.setMaxConnTotal(100);
            // 每个路由的最大连接数
            httpClientBuilder.setMaxConnPerRoute(100);
            httpClientBuilder.disableAuthCaching();
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

            // Pooled connections are kept alive for 5 minutes whatever the server says. Two IO
            // reactor threads serve all of the client's requests.
            httpClientBuilder.setKeepAliveStrategy((response, context) -> TimeUnit.MINUTES.toMillis(5))
                    .setDefaultIOReactorConfig(IOReactorConfig.custom()
                            .setIoThreadCount(2) // IO线程数
                            .setSoKeepAlive(true)
                            .build());
            return httpClientBuilder;
        });
        RestClient restClient = builder.build();
        // The returned wrapper is given a callback that closes the low-level RestClient, so
        // closing the wrapper releases the connection pool.
        return new HRMPRestHighLevelClient(restClient, client -> {
            client.close();
        }, Collections.emptyList());
    }

    private static List<HttpHost> getHttpHosts(Map<String, String> connConfig) {
        List<HttpHost> httpHosts = new ArrayList<>(10);
        // Integer.parseInt throws on a missing or non-numeric "port", even when "urls" alone would
        // be enough.
        int port = Integer.parseInt(connConfig.get("port"));
        String ip = connConfig.get("ip");
        String urls = connConfig.get("urls");
        String schema = connConfig.get("schema");
        LOG.info("connect to es:ip{},urls:{}", ip, urls);
        if (HRStringUtils.isNotEmpty(urls)) {
            String[] urlArr = urls.split(",");
            for (String url : urlArr) {
                try {
                    httpHosts.add(HttpHost.create(url));
                } catch (Exception exception) {
                    LOG.warn("HttpHost.create exception:url:{}", url);
                }
            }
        }
        // Falls back to the single ip/port/schema host only when no url entry could be parsed.
        if (CollectionUtils.isEmpty(httpHosts)) {
            httpHosts.add(new HttpHost(ip, port, schema));
        }
        return httpHosts;
    }

    /**
     * Writes one mapping entry per property into rootJsonObj under the property name, with "type"
     * set to the Elasticsearch type text. For example a TEXT property "name" of size 100 with
     * standard tokenizers becomes
     * {"name":{"type":"text","fields":{"keyword":{"type":"keyword","ignore_above":100}}}}. Types
     * that are not handled below get only "type".
     */
    public static void buildObject(JSONObject rootJsonObj, List<EsMappingProperty> properties) {
        for (EsMappingProperty property : properties) {
            JSONObject fieldJson = new JSONObject();
            fieldJson.put("type", property.getDataType().toString());
            if (EsDataType.STRING == property.getDataType() || EsDataType.TEXT == property.getDataType()) {
                // The STANDARD tokenizer is left out of the JSON, so only non-standard analyzers
                // and search analyzers are written.
                if (EsTokenizerType.STANDARD != property.getTokenizerType()) {
                    fieldJson.put("analyzer", property.getTokenizerType().toString());
                }
                if (EsTokenizerType.STANDARD != property.getSearchTokenizerType()) {
                    fieldJson.put("search_analyzer", property.getSearchTokenizerType().toString());
                }

                JSONObject fieldsJO = new JSONObject();
                //fields jsonobject ------
                JSONObject keywordJO = new JSONObject();
                keywordJO.put("type", "keyword");
                // Every string or text field also gets a "keyword" sub-field. Its ignore_above
                // comes from the property size, so values longer than that are not indexed in the
                // sub-field.
                keywordJO.put("ignore_above", Long.valueOf(property.getPropertySize()));
                fieldsJO.put("keyword", keywordJO);
                fieldJson.put("fields", fieldsJO);
            } else if (EsDataType.DATE == property.getDataType()) {
                // 日期类型无需额外配置
            } else if (EsDataType.NESTED == property.getDataType() || EsDataType.OBJECT == property.getDataType()) {
                JSONObject nestJO = new JSONObject();
                // Nested and object types recurse into the property's nests, building their own
                // "properties" block the same way.
                buildObject(nestJO, property.nests);
                fieldJson.put("properties", nestJO);
            } else if (EsDataType.COMPLETION == property.getDataType()) {
                // completion类型：存在上下文时设置分词器与contexts
                List<EsContext> esContextList = property.getEsContextList();
                // Completion fields get an analyzer and "contexts" only when the context list is
                // non-empty. Otherwise they carry just "type".
                if (esContextList != null && !esContextList.isEmpty()) {
                    fieldJson.put("analyzer", property.getTokenizerType().toString());
                    // 设置contexts
                    JSONArray contextsJA = new JSONArray();
                    for (EsContext esContext : esContextList) {
                        JSONObject contextsJO = new JSONObject();
                        contextsJO.put("name", esContext.getName());
                        contextsJO.put("type", esContext.getType());
                        contextsJO.put("path", esContext.getPath());
                        contextsJA.add(contextsJO);
                    }
                    fieldJson.put("contexts", contextsJA);
                }
            }
            rootJsonObj.put(property.getPropertyName(), fieldJson);
        }
    }

    public static Integer getESMainVersion(RestClient client){
        List<String> ipPorts = getIpPort(client);
        // Any node of the client with a cached version answers right away, without a request to
        // the cluster.
        Integer version = getVersion(ipPorts);
        if (version != null) {
            return version;
        }
        try {
            // Asks the cluster root ("GET /") for its info and reads version.number from the
            // parsed ESInfoResponse.
            ESResponse esResponse = execute(client, new Request(ESRequest.RequestType.GET.name(),"/"), ESInfoResponse.class);
            if (esResponse != null && esResponse.getData() != null) {
                ESVersion esVersion = ((ESInfoResponse) esResponse.getData()).getVersion();
                if (esVersion != null && esVersion.getNumber() != null) {
                    String number = esVersion.getNumber();
                    // The main version is the text before the first dot, for example "7.10.2"
                    // gives 7. A number without a dot makes substring throw, and that is counted
                    // as a failure below.
                    int index = number.trim().indexOf(".");
                    String versionStr = number.substring(0, index);
                    int mainVersion = Integer.parseInt(versionStr);
                    // The version is cached for every node of this client, so any of them answers
                    // the next call.
                    cacheVersion(ipPorts, mainVersion);
                    return mainVersion;
                }
            }
        } catch (Exception e) {
            // Failures are counted only against the first node. The 1st, 2nd and 3rd failures
            // throw KDBizException and raise the count to 1, 2 and 3. On the 4th failure the count
            // is already 3, so 6 is cached for that node and returned, and later calls then hit
            // the cache.
            String ipPort = ipPorts.get(0);
            AtomicInteger atomicInteger = errorTimes.putIfAbsent(ipPort, new AtomicInteger(1));
            if (atomicInteger == null) {
                // 首次失败，计数已置为1
            } else {
                int errorTime = atomicInteger.get();
                if (errorTime >= 3){
                    versionMap.put(ipPort, 6);
                    return 6;
                }
                atomicInteger.incrementAndGet();
            }
            LOG.error("init version error", e);
            throw new KDBizException(BosErrorCode.systemError, new Object[]{e.getMessage()});
        }
        // Reached when the response has no version data. In that case 6 is returned without being
        // cached, so the next call asks the cluster again.
        if(version == null){
            return 6;
        }
        return version;
    }

    public static Integer getESMainVersion(RestHighLevelClient esClient){
        List<String> ipPorts = getIpPort(esClient);
        Integer version = getVersion(ipPorts);
        if (version != null) {
            return version;
        }
        try {
            // The high-level info call gives the major version directly, so no string parsing is
            // needed. The failure counting matches the RestClient overload.
            MainResponse info = esClient.info(RequestOptions.DEFAULT);
            version = (int)info.getVersion().major;
            cacheVersion(ipPorts, version);
            return version;
        } catch (Exception e) {
            String ipPort = ipPorts.get(0);
            AtomicInteger atomicInteger = errorTimes.putIfAbsent(ipPort, new AtomicInteger(1));
            if (atomicInteger == null) {
                // 首次失败，计数已置为1
            } else {
                int errorTime = atomicInteger.get();
                if (errorTime >= 3){
                    versionMap.put(ipPort, 6);
                    return 6;
                }
                atomicInteger.incrementAndGet();
            }
            LOG.error("init version error", e);
            throw new KDBizException(BosErrorCode.systemError, new Object[]{e.getMessage()});
        }
    }

    private static List<String> getIpPort(RestHighLevelClient esClient) {
        List<Node> nodes = esClient.getLowLevelClient().getNodes();
        return getIpPort(nodes);
    }

    private static List<String> getIpPort(RestClient client){
        List<Node> nodes = client.getNodes();
        return getIpPort(nodes);
    }

    private static void cacheVersion(List<String> ipPorts, int version) {
        for (String ipPort : ipPorts) {
            // putIfAbsent keeps the first version stored for a node. A later detection through a
            // client sharing that node does not replace it.
            versionMap.putIfAbsent(ipPort, version);
        }
    }

    private static Integer getVersion(List<String> ipPorts) {
        // Checks the nodes in the client's order and returns the first cached version, or null
        // when none is cached.
        for (String ipPort : ipPorts) {
            Integer version = versionMap.get(ipPort);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    private static List<String> getIpPort(List<Node> nodes) {
        List<String> ipPorts = new ArrayList<>(2);
        for (Node node : nodes) {
            HttpHost host = node.getHost();
            String hostName = host.getHostName();
            int port = host.getPort();
            ipPorts.add(hostName + ':' + port);
        }
        return ipPorts;
    }

    /**
     * Runs a request on the low-level client and always returns an ESResponse instead of throwing.
     * The ESResponse holds the body text and status line, plus the host on a normal reply, and a
     * success flag set only for status 200.
     */
    private static ESResponse execute(RestClient client, Request request, Class responseDataCls) {
        try {
            Response esResponse = client.performRequest(request);
            String rspString = null;
            HttpEntity httpEntity = esResponse.getEntity();
            if (httpEntity != null) {
                rspString = EntityUtils.toString(httpEntity);
            }
            if (esResponse.getStatusLine().getStatusCode() == 200) {
                return new ESResponse(true, "success", null, rspString, null, esResponse.getStatusLine(), esResponse.getHost(), responseDataCls);
            } else {
                return new ESResponse(false, "fail,status code: " + esResponse.getStatusLine().getStatusCode(), null, rspString, null, esResponse.getStatusLine(), esResponse.getHost(), responseDataCls);
            }
        } catch (IOException | IllegalStateException e) {
            LOG.error("execute es request error", e);
            // The low-level client reports many error statuses as ResponseException. In that case
            // the body is read from the attached response, so the caller still sees the server's
            // error text and status line. If reading the body fails, the body stays null.
            if (e instanceof ResponseException) {
                Response response = ((ResponseException) e).getResponse();
                String respString = null;
                try {
                    respString = EntityUtils.toString(response.getEntity());
                } catch (IOException e1) {
                    // 读取响应内容失败时忽略
                }
                return new ESResponse(false, e.getMessage(), e, respString, null, response.getStatusLine(), null, responseDataCls);
            }
            return new ESResponse(false, e.getMessage(), e, null, null, null, null, responseDataCls);

        }
    }

    public static int calculateJsonSize(Collection<?> collection) {
        if (collection == null) {
            // A null collection counts as 4 bytes, the length of the JSON literal null.
            return 4;
        }

        String json = JSON.toJSONString(collection);
        // getBytes uses the platform default charset, so for non-ASCII text the byte count depends
        // on that charset.
        byte[] bytes = json.getBytes();
        return bytes.length;
    }

    public static int calculateJsonSize(Object obj) {
        if (obj == null) {
            return 4;
        }
        String json = JSON.toJSONString(obj);
        byte[] bytes = json.getBytes();
        return bytes.length;
    }

}
