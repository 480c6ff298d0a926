/* Stand-in for the host's VarcharProp: the string-column field kind that text fields are. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    public VarcharProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }
}
