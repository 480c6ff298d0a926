/*
 * Immutable value of one column dimension of a virtual entity: its id, display name and the value
 * used for ordering. All three are fixed at construction, and the id and order value are untyped
 * Objects.
 */
package kd.hr.hbp.common.model.virtulentity.dimvalue;

/**
 * 虚实体列维度的一个值：值、显示名称及排序参照值
 */
public class DimensionValueInfo {
    private final Object id;
    private final String name;
    private final Object referToOrderValue;

    public DimensionValueInfo(Object id, String name, Object referToOrderValue) {
        this.id = id;
        this.name = name;
        this.referToOrderValue = referToOrderValue;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getReferToOrderValue() {
        return referToOrderValue;
    }
}
