package kd.hr.hbp.business.service.complexobj.model;

/**
 * 维度数据：id、名称、是否排序字段、参照排序值与展示值
 */
public class DimensionData {
    private Object id;
    private Object name;
    private boolean sortField;
    private Object referToOrderValue;
    private Object value;

    public DimensionData(Object id, Object name, boolean sortField, Object referToOrderValue) {
        this.id = id;
        this.name = name;
        this.sortField = sortField;
        this.referToOrderValue = referToOrderValue;
    }

    public Object getId() {
        return id;
    }

    public Object getName() {
        return name;
    }

    public boolean isSortField() {
        return sortField;
    }

    public Object getReferToOrderValue() {
        return referToOrderValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
