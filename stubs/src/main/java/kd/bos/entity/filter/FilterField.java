/*
 * Stand-in for the host's filter field: a field name of an entity resolved to its property,
 * also inside the entity's entries.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        return new FilterField(entityType.findProperty(fieldName));
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
