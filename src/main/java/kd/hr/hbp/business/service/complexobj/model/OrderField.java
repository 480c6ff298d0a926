/*
 * Immutable description of one sort column: the field alias, the algo column alias, its data type,
 * the direction string and a custom-order flag. Only the alias and the direction have getters.
 */
package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * 排序字段：字段别名、算法列别名、类型、方向及是否自定义排序
 */
public class OrderField {
    private final String fieldAlias;
    private final String alias;
    private final DataTypeEnum dataType;
    private final String order;
    private final boolean customOrder;

    public OrderField(String fieldAlias, String alias, DataTypeEnum dataType, String order, boolean customOrder) {
        this.fieldAlias = fieldAlias;
        this.alias = alias;
        this.dataType = dataType;
        this.order = order;
        this.customOrder = customOrder;
    }

    public String getAlias() {
        return alias;
    }

    public String getOrder() {
        return order;
    }
}
