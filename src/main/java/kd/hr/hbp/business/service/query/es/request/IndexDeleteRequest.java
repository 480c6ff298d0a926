/*
 * Describes a DELETE on "/" plus the index name, removing that index, with no body and no headers.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.Map;

/**
 * 删除一个索引。
 */

public class IndexDeleteRequest extends ESRequest {

    /**
     * 创建一个删除索引请求
     *
     * @param index     索引名称
     * @param params    请求的参数列表
     */
    public IndexDeleteRequest(String index, Map<String, String> params) {
        super("/" + index, RequestType.DELETE, null, params, null);
    }
}
