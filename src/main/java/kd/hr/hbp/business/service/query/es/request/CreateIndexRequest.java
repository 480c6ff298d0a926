/*
 * Builds the PUT request that creates an index, with a body of optional settings and mappings.
 * Settings are copied field by field under the keys from ESKeyMapJavaFieldEnum. The mappings
 * layout depends on the server's major version: a "_doc" type layer for 6 and below, bare
 * properties from 7 up.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.ESUtil;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.common.ESKeyMapJavaFieldEnum;

/**
 * 新建ES索引的请求
 */
public class CreateIndexRequest extends ESRequest {

    /**
     * 初始化创建Index请求
     *
     * @param index       索引名称
     * @param mapping     mapping
     * @param settings    settings
     * @param params      请求的参数列表
     * @param esServerVersion es服务主版本
     */
    public CreateIndexRequest(String index, Mapping mapping, Settings settings, Map<String, String> params, int esServerVersion) {
        // The endpoint is the raw index name with no leading slash, unlike the delete and exists
        // requests.
        this.endpoint = index;
        this.data = createData(mapping, settings, esServerVersion);
        this.requestType = RequestType.PUT;
        this.contentType = ContentType.JSON;
        this.params = params;
    }

    /**
     * 创建body.
     * @param mapping mapping
     * @param settings settings
     * @param esServerVersion es服务主版本
     * @return body
     */
    private String createData(Mapping mapping, Settings settings, int esServerVersion) {
        JSONObject data = new JSONObject();
        // Only non-null settings values are written, so a Settings with every value null still
        // produces an empty "settings" object rather than omitting it.
        if (settings != null) {
            JSONObject settingsJson = new JSONObject();

            if (settings.getMaxResultWindow() != null) {
                settingsJson.put(ESKeyMapJavaFieldEnum.SETTINGS_MAX_RESULT_WINDOW.getEsKey(), settings.getMaxResultWindow());
            }
            if (settings.getNumberOfReplicas() != null) {
                settingsJson.put(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_REPLICAS.getEsKey(), settings.getNumberOfReplicas());
            }
            if (settings.getNumberOfShards() != null) {
                settingsJson.put(ESKeyMapJavaFieldEnum.SETTINGS_NUMBER_OF_SHARDS.getEsKey(), settings.getNumberOfShards());
            }
            if (settings.getTotalFieldsLimit() != null) {
                // The total and nested field limits use full dotted keys, while the other settings
                // use short keys, exactly as ESKeyMapJavaFieldEnum lists them.
                settingsJson.put(ESKeyMapJavaFieldEnum.SETTINGS_TOTAL_FIELDS_LIMIT.getEsKey(), settings.getTotalFieldsLimit());
            }
            if (settings.getNestedFieldsLmt() != null) {
                settingsJson.put(ESKeyMapJavaFieldEnum.SETTINGS_NESTED_FIELDS_LIMIT.getEsKey(), settings.getNestedFieldsLmt());
            }

            // settings统一无包装，直接输出
            data.put("settings", settingsJson);

        }

        if (mapping != null) {
            JSONObject mappingJson = new JSONObject();
            List<EsMappingProperty> properties = mapping.getProperties();
            if (properties != null && !properties.isEmpty()) {
                JSONObject propertiesJson = new JSONObject();
                ESUtil.buildObject(propertiesJson, properties);

                // The type layer is always named "_doc", whatever Mapping.getType() returns.
                // Example: version 6 gives mappings {"_doc":{"properties":{...}}}, and version 7
                // gives mappings {"properties":{...}}.
                if (esServerVersion <= 6) {
                    // ES 6.x 保留"_doc"类型层（mapping树第一层为类型名）
                    JSONObject typeJson = new JSONObject();
                    typeJson.put("properties", propertiesJson);
                    mappingJson.put("_doc", typeJson);
                } else {
                    // ES 7.x 及以上移除类型层（mapping树第一层直接为properties）
                    mappingJson.put("properties", propertiesJson);
                }

            }
            // A passed mapping with a null or empty property list still adds "mappings":{}; a null
            // mapping omits the key.
            data.put("mappings", mappingJson);
        }


        // With both settings and mapping null, the body is "{}".
        return data.toJSONString();
    }
}
