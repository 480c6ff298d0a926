/*
 * Serves as the base for request descriptions that subclasses fill in, either through these
 * constructors or by assigning the protected fields directly. toESRestRequest turns a description
 * into a low-level client Request. The HTTP method comes from the RequestType name, the path from
 * endpoint, query parameters from params, headers from header, and a JSON body from data.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.Map;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;

/**
 * ES请求的封装
 */
public abstract class ESRequest {

    /**
     * 终结点
     */
    protected String endpoint;

    /**
     * 请求类型
     */
    protected RequestType requestType;

    /**
     * 请求的数据类型
     */
    protected ContentType contentType;

    /**
     * 附加数据（请求体）
     */
    protected String data;

    /**
     * 附加的头信息
     */
    protected Map<String, String> header;

    /**
     * 附加参数
     */
    protected Map<String, String> params;

    /**
     * 请求类型
     */
    public enum RequestType {
        PUT,
        GET,
        POST,
        HEAD,
        DELETE
    }

    /**
     * toESRestRequest sends any body as JSON through setJsonEntity, whatever this is set to.
     */
    public enum ContentType {
        JSON
    }

    /**
     * Used by subclasses that assign the fields themselves in their own constructors.
     */
    protected ESRequest() {

    }

    /**
     * 创建一个ES请求
     *
     * @param endpoint    ES终结点
     * @param requestType 请求类型
     * @param contentType 请求数据类型
     */
    protected ESRequest(String endpoint, RequestType requestType, ContentType contentType) {
        this.endpoint = endpoint;
        this.requestType = requestType;
        this.contentType = contentType;
    }

    /**
     * 创建一个ES请求
     *
     * @param endpoint    ES终结点。
     * @param requestType 请求类型。
     * @param contentType 请求数据类型。
     * @param data        请求附加数据。
     */
    protected ESRequest(String endpoint, RequestType requestType, ContentType contentType, String data) {
        this.endpoint = endpoint;
        this.requestType = requestType;
        this.contentType = contentType;
        this.data = data;
    }

    /**
     * 创建一个ES请求
     *
     * @param endpoint    ES终结点
     * @param requestType 请求类型
     * @param contentType 请求数据类型
     * @param params      附加的请求参数
     * @param header      附加的头信息
     */
    protected ESRequest(String endpoint, RequestType requestType, ContentType contentType, Map<String, String> params, Map<String, String> header) {
        this.endpoint = endpoint;
        this.requestType = requestType;
        this.contentType = contentType;
        this.params = params;
        this.header = header;
    }

    /**
     * 创建一个ES请求
     *
     * @param endpoint    ES终结点
     * @param requestType 请求类型
     * @param contentType 请求数据类型
     * @param data        请求附加数据
     * @param params      附加的请求参数
     * @param header      附加的头信息
     */
    protected ESRequest(String endpoint, RequestType requestType, ContentType contentType, String data, Map<String, String> params, Map<String, String> header) {
        this.endpoint = endpoint;
        this.requestType = requestType;
        this.contentType = contentType;
        this.params = params;
        this.header = header;
        this.data = data;
    }

    /**
     * 获取终结点
     *
     * @return 终结点
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * 获取请求类型
     *
     * @return 请求类型
     */
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * 获取请求数据类型
     *
     * @return 请求数据类型
     */
    public ContentType getContentType() {
        return contentType;
    }

    /**
     * 获取请求的附加数据
     *
     * @return 数据
     */
    public String getData() {
        return data;
    }

    /**
     * 获取请求的头信息
     *
     * @return 头信息
     */
    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * 获取请求的参数
     *
     * @return 参数
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 验证请求是否有效
     *
     * @return 是否有效
     */
    protected boolean validate() {
        // The base version accepts every request.
        return true;
    }



    /**
     * 转换成ES请求
     *
     * @return ES请求
     */
    public Request toESRestRequest() {
        // requestType must be set, otherwise name() throws NullPointerException. Example: DELETE
        // with endpoint "/emp" becomes a DELETE on /emp.
        Request inner = new Request(this.requestType.name(), this.endpoint);

        // Options are attached only when headers exist, so a request without headers keeps the
        // client's default options.
        RequestOptions.Builder reqOpsBuilder = RequestOptions.DEFAULT.toBuilder();
        if (this.header != null) {
            this.header.forEach(reqOpsBuilder::addHeader);
            inner.setOptions(reqOpsBuilder);
        }
        if (this.params != null) {
            // Each map entry becomes one query parameter.
            this.params.forEach(inner::addParameter);
        }
        if (this.data != null) {
            // A null data sends no body, as with the HEAD and DELETE requests built here.
            inner.setJsonEntity(this.data);
        }
        return inner;
    }

}
