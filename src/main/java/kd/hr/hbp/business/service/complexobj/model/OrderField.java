package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * 排序字段：原别名、algox 别名、数据类型、排序方向、是否自定义排序
 */
public class OrderField {
    private String fieldAlias;
    private String alias;
    private DataTypeEnum dataType;
    private String order;
    private boolean customOrder;

    public OrderField(String fieldAlias, String alias, DataTypeEnum dataType, String order, boolean customOrder) {
        this.fieldAlias = fieldAlias;
        this.alias = alias;
        this.dataType = dataType;
        this.order = order;
        this.customOrder = customOrder;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public String getAlias() {
        return alias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public String getOrder() {
        return order;
    }

    public boolean isCustomOrder() {
        return customOrder;
    }
}
