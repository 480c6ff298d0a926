/*
 * Builds a PUT mapping update that adds or changes fields on an existing index. The endpoint
 * carries the mapping type only for servers at major version 6 or lower. The body is always a bare
 * properties object filled by ESUtil.buildObject.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;

/**
 * 更新Index请求
 */
public class AddOrUpdateFieldRequest extends ESRequest {

    /**
     * 初始化更新Index请求
     *
     * @param index    索引名称
     * @param mapping  新的mapping
     * @param params   请求的参数列表
     * @param esServerVersion es服务主版本
     */
    public AddOrUpdateFieldRequest(String index, Mapping mapping, Map<String, String> params,int esServerVersion) {
        String endpointPrefix = index + "/_mapping";
        // es服务主版本小于等于6，endpoint必须拼上type（路由：index/_mapping/_doc）
        this.endpoint = esServerVersion <= 6 ? (endpointPrefix + "/" + mapping.getType()) : endpointPrefix;
        this.data = createData(mapping);
        this.requestType = RequestType.PUT;
        this.contentType = ContentType.JSON;
        this.params = params;
    }

    /**
     * 创建body.
     *
     * @param mapping mapping
     * @return body
     */
    private String createData(Mapping mapping) {
        JSONObject data = new JSONObject();
        // A null mapping or an empty property list yields the body "{}".
        if (mapping != null) {
            List<EsMappingProperty> properties = mapping.getProperties();
            if (properties != null && !properties.isEmpty()) {
                JSONObject propertiesJson = new JSONObject();
                ESUtil.buildObject(propertiesJson, properties);
                // 无论ES服务版本如何，直接输出properties，无type包装
                data.put("properties", propertiesJson);
            }
        }
        return data.toJSONString();
    }
}
