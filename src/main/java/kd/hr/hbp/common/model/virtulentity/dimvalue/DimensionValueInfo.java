package kd.hr.hbp.common.model.virtulentity.dimvalue;

/**
 * 维度值
 */
public class DimensionValueInfo {
    private Object id;
    private Object name;
    private Object referToOrderValue;

    public Object getId() {
        return id;
    }

    public Object getName() {
        return name;
    }

    public Object getReferToOrderValue() {
        return referToOrderValue;
    }
}
