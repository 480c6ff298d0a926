/*
 * Wraps a low-level Elasticsearch RestClient so callers can send prebuilt Request objects and read
 * the server's major version. The version is computed once from the client when the wrapper is
 * built and then kept. Closing the wrapper closes the underlying client.
 */
package kd.hr.hbp.business.service.query.es.client;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.ESUtil;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * 包装后的ElasticSearch客户端
 */
public class ESRestClient implements AutoCloseable {

    private RestClient client;

    /**
     * 连接的服务器主版本
     */
    private int serverVersion;

    private static final Log LOG = LogFactory.getLog(ESRestClient.class);


    /**
     * 创建一个ES客户端
     *
     * @param client ES客户端
     */
    public ESRestClient(RestClient client) {
        this.client = client;
        // The version is read here only, so later getServerVersion calls never look it up again,
        // even if the server changes.
        this.serverVersion = ESUtil.getESMainVersion(client);
    }

    /**
     * 执行一个ES请求
     *
     * @param request 请求对象
     * @return 请求的结果
     */
    public Response execute(Request request) throws IOException {
        return client.performRequest(request);
    }

    /**
     * 获取服务器主版本号
     *
     * @return 服务器版本
     */
    public int getServerVersion() {
        return serverVersion;
    }


    @Override
    public void close() throws Exception {
        // A null client is tolerated, so close never fails for a wrapper built without one.
        if (this.client != null) {
            this.client.close();
        }
    }
}
