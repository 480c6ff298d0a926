/* Stand-in for the host's ORM helper: the entity type of a plain Java data class, one simple property per bean property. */
package kd.bos.dataentity.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDException;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        DynamicObjectType entityType = new DynamicObjectType(type.getSimpleName());
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
                if (descriptor.getReadMethod() == null) {
                    continue;
                }
                entityType.addProperty(new DynamicSimpleProperty(descriptor.getName(), descriptor.getPropertyType(), null) {
                    @Override
                    public Object getValue(Object dataEntity) {
                        try {
                            return descriptor.getReadMethod().invoke(dataEntity);
                        } catch (ReflectiveOperationException e) {
                            throw new KDException(e, e.getMessage());
                        }
                    }
                });
            }
        } catch (IntrospectionException e) {
            throw new KDException(e, e.getMessage());
        }
        return entityType;
    }
}
