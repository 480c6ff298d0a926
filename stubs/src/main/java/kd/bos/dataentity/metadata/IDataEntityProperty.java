/* Stand-in for the host's property contract. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** Sets the value as given, without the conversions and linked updates of setValue. */
    void setValueFast(Object dataEntity, Object value);

    /** Whether the value is written when the entity is serialized to JSON. */
    boolean isJsonSerialize();
}
