/* Stand-in for the host's list column: reads its field's value from a row. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc {
    private final String fieldKey;
    private int formaType;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFormaType(int formaType) {
        this.formaType = formaType;
    }

    public abstract Object getValue(DynamicObject row);
}
