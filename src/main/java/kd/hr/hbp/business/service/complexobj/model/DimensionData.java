/*
 * One column-dimension entry: a mutable value plus a fixed display name, custom-sort flag and sort
 * reference value. Only the value has accessors.
 */
package kd.hr.hbp.business.service.complexobj.model;

/**
 * 列维度数据：值、显示名称、是否自定义排序及排序参照值
 */
public class DimensionData {
    private Object value;
    private final String name;
    private final boolean userDefinedSort;
    private final Object referToOrderValue;

    public DimensionData(Object value, String name, boolean userDefinedSort, Object referToOrderValue) {
        this.value = value;
        this.name = name;
        this.userDefinedSort = userDefinedSort;
        this.referToOrderValue = referToOrderValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
