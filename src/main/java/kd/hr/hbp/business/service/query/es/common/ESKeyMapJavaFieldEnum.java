/*
 * Pairs each index setting key sent to Elasticsearch with the name of the matching Java property;
 * request builders read only the setting key, through getEsKey.
 */
package kd.hr.hbp.business.service.query.es.common;

public enum ESKeyMapJavaFieldEnum {
    SETTINGS_TOTAL_FIELDS_LIMIT("index.mapping.total_fields.limit","totalFieldsLimit"),
    SETTINGS_NESTED_FIELDS_LIMIT("index.mapping.nested_fields.limit","nestedFieldsLmt"),
    SETTINGS_NUMBER_OF_REPLICAS("number_of_replicas","numberOfReplicas"),
    SETTINGS_NUMBER_OF_SHARDS("number_of_shards","numberOfShards"),
    SETTINGS_MAX_RESULT_WINDOW("max_result_window","maxResultWindow");

    /**
     * Literal key that CreateIndexRequest writes into the settings JSON of an index creation body.
     */
    private String esKey;
    private String javaFieldName;

    ESKeyMapJavaFieldEnum(String esKey,String javaFieldName){
        this.esKey = esKey;
        this.javaFieldName = javaFieldName;
    }

    public String getEsKey() {
        return esKey;
    }
}
