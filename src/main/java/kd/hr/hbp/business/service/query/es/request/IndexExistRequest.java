/*
 * Describes a HEAD on "/" plus the index name; the response status tells whether the index exists.
 * No body or headers are sent.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.Map;

/**
 * 判断一个ES索引是否存在
 */
public class IndexExistRequest extends ESRequest {

    /**
     * 创建判断一个索引是否存在的请求
     *
     * @param index     索引名称
     * @param params    请求的参数列表
     */
    public IndexExistRequest(String index, Map<String, String> params) {
        super("/" + index, ESRequest.RequestType.HEAD, null, params, null);
    }
}
