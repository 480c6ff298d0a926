/*
 * One field value of a document. For nested or object fields, the children go into the public
 * nests list. That list starts null, so the caller must create it before adding children.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.List;

/**
 * 文档中一个字段的值；nested/object 类型的值由 nests 中的子值（或子值列表）组成
 */
public class EsPropertyValue {

    private String propertyName;

    private EsDataType dataType;

    private Object value;

    public List<Object> nests;

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
