/* Stand-in for the host's field property, the base of the typed field kinds. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public class FieldProp extends DynamicSimpleProperty implements IValidatorHanlder {
    private boolean zeroShow;
    private boolean enableNull;

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }
}
