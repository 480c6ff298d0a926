/*
 * Describes an index mapping as a type name, an optional dynamic flag kept as text, and the list
 * of field properties. The create and update requests render these properties into JSON.
 */
package kd.hr.hbp.business.service.query.es.request;

import java.util.List;

import kd.hr.hbp.business.service.query.es.EsMappingProperty;

/**
 *
 * mapping的模型。
 */

public class Mapping {

    /**
     * 是否开启动态映射，取值只能为true和false
     */
    private String dynamic;

    /**
     * mapping 的 type名称
     */
    private String type;

    /**
     * mapping下的字段属性列表
     */
    private List<EsMappingProperty> properties;

    /**
     * dynamic stays null with this constructor.
     */
    public Mapping(String type, List<EsMappingProperty> properties){
        this.type = type;
        this.properties = properties;
    }
    public Mapping(String type,String dynamic,List<EsMappingProperty> properties){
        this.type = type;
        this.dynamic = dynamic;
        this.properties = properties;
    }

    /**
     * 是否开启动态mapping
     * @return true表示开启动态映射、false表示不开启
     */
    public String getDynamic() {
        return dynamic;
    }

    /**
     * 设置mapping是否开启动态mapping
     * @param dynamic dynamic
     */
    public void setDynamic(String dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * 创建mapping
     * @param properties mapping下字段属性列表
     */
    public Mapping(List<EsMappingProperty> properties){
        // Defaults the type to "_doc", which AddOrUpdateFieldRequest appends to the endpoint for
        // servers at version 6 or lower.
        this("_doc", properties);
    }

    /**
     * 获取 mapping下字段属性列表
     * @return mapping下字段属性列表
     */
    public List<EsMappingProperty> getProperties(){
        return properties;
    }

    /**
     * 获取 mapping的 type
     * @return type
     */
    public String getType(){
        return type;
    }
}
