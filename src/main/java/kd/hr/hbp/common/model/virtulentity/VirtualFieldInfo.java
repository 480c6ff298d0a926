/*
 * One field of a virtual entity: its number, its field path and a common-field flag. It exposes
 * only getters.
 */
package kd.hr.hbp.common.model.virtulentity;

/**
 * 虚拟实体字段
 */
public class VirtualFieldInfo {
    private String number;
    private String fieldPath;
    private boolean commonField;

    public String getNumber() {
        return number;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public boolean isCommonField() {
        return commonField;
    }
}
