/* Stand-in for the host's property contract. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getName();

    /** Position of the property in its type's property list. */
    int getOrdinal();

    /** Table group of a field stored in a split table; null for the main table. */
    String getTableGroup();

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
