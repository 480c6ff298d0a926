/*
 * Extends RestHighLevelClient through its protected constructor. That constructor takes the
 * low-level RestClient, a listener run when the client is closed, and extra named XContent
 * entries. getRestClient exposes the low-level client.
 */
package kd.hr.hbp.business.service.query.es.client;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.CheckedConsumer;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;

/**
 * 高级客户端，关闭时回调关闭底层 RestClient；底层客户端供按版本直接发请求的 action 使用
 */
public class HRMPRestHighLevelClient extends RestHighLevelClient {

    public HRMPRestHighLevelClient(RestClient restClient, CheckedConsumer<RestClient, IOException> doneListener,
            List<NamedXContentRegistry.Entry> namedXContentEntries) {
        super(restClient, doneListener, namedXContentEntries);
    }

    /**
     * Returns the same object as getLowLevelClient.
     */
    public RestClient getRestClient() {
        return getLowLevelClient();
    }
}
