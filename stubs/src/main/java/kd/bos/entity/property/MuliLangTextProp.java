/* Stand-in for the host's multi-language text field: holds an OrmLocaleValue. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ILocaleProperty;

public class MuliLangTextProp extends FieldProp implements ILocaleProperty {
    public MuliLangTextProp(String name) {
        super(name, OrmLocaleValue.class, null);
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    public void setGlangValue(Object dataEntity, Object value) {
        OrmLocaleValue locale = new OrmLocaleValue();
        locale.putAll(((DynamicObject) dataEntity).getLocaleString(getName()));
        locale.setLocaleValue(value == null ? null : String.valueOf(value));
        setValue(dataEntity, locale);
    }
}
