/*
 * Holds ES index settings as nullable Integer fields. They are filled either through chained
 * setters on an empty instance from build(), or in one pass from a settings map by buildFromMap.
 * Getters return whatever was set, and a value that was never set stays null.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.Map;

/**
 * ES 索引配置对象
 *
 */
public class Settings {

    /**
     * ES INDEX 嵌套字段上限
     */
    private Integer nestedFieldsLmt;
    /**
     * ES INDEX 总字段上限
     */
    private Integer totalFieldsLimit;
    /**
     * ES INDEX 备份数
     */
    private Integer numberOfReplicas;
    /**
     * ES INDEX 分片数
     */
    private Integer numberOfShards;
    /**
     * ES INDEX 最大窗口
     */
    private Integer maxResultWindow;

    /**
     * Private, so instances come only from build() or buildFromMap.
     */
    private Settings(){}
    public static Settings build(){
        return new Settings();
    }

    /**
     * Each value is looked up by its ES setting key and cast to Integer. A missing key yields
     * null, and a value of any other type, such as the String "1", makes the cast throw
     * ClassCastException. Replica and shard counts are read from unprefixed keys; the other three
     * come from keys starting with index.
     */
    public static Settings buildFromMap(Map<String, Object> setttingMap){
        Settings settings=new Settings();
        settings.totalFieldsLimit((Integer)setttingMap.get("index.mapping.total_fields.limit")).
                nestedFieldsLmt((Integer)setttingMap.get("index.mapping.nested_fields.limit")).
                numberOfReplicas((Integer)setttingMap.get("number_of_replicas")).
                numberOfShards((Integer)setttingMap.get("number_of_shards")).
                maxResultWindow((Integer)setttingMap.get("index.max_result_window"));
        return settings;
    }

    /**
     * Each setter stores its argument, null included, and returns this so calls can be chained.
     */
    public Settings totalFieldsLimit(Integer totalFieldsLimit){
        this.totalFieldsLimit = totalFieldsLimit;
        return this;
    }

    public Settings nestedFieldsLmt(Integer nestedFieldsLmt){
        this.nestedFieldsLmt = nestedFieldsLmt;
        return this;
    }

    public Settings numberOfReplicas(Integer numberOfReplicas){
        this.numberOfReplicas = numberOfReplicas;
        return this;
    }

    public Settings numberOfShards(Integer numberOfShards){
        this.numberOfShards = numberOfShards;
        return this;
    }

    public Settings maxResultWindow(Integer maxResultWindow){
        this.maxResultWindow = maxResultWindow;
        return this;
    }

    public Integer getTotalFieldsLimit() {
        return totalFieldsLimit;
    }

    public Integer getNumberOfReplicas() {
        return numberOfReplicas;
    }

    public Integer getNumberOfShards() {
        return numberOfShards;
    }

    public Integer getMaxResultWindow() {
        return maxResultWindow;
    }

    public Integer getNestedFieldsLmt() {
        return nestedFieldsLmt;
    }
}
