/* Stand-in for the host's multi-language text field: holds an OrmLocaleValue. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(String name) {
        super(name, OrmLocaleValue.class, null);
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }
}
