/* Stand-in for the host's data object: typed values of the properties of a DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        getDataEntityState().setType(type);
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(key(property.getName()), ((DynamicProperty) property).newDefaultValue(this));
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return getDataEntityState().getFromDatabase();
    }

    /** Marks the object loaded (or not); a loaded object has no dirty properties. */
    public void setFromDatabase(boolean fromDatabase) {
        getDataEntityState().setFromDatabase(fromDatabase);
        if (fromDatabase) {
            getDataEntityState().setDirty(false);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty ref = refOf(property);
        Object refValue = ref == null ? null : values.get(key(ref.getName()));
        if (refValue instanceof DynamicObject) {
            return ((DynamicObject) refValue).getPkValue();
        }
        return values.get(key(property.getName()));
    }

    /** The reference whose id the "<ref>_id" property holds, or null for any other property. */
    private DynamicProperty refOf(IDataEntityProperty property) {
        String name = property.getName();
        if (!name.endsWith("_id") || property instanceof DynamicComplexProperty) {
            return null;
        }
        DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
        return ref instanceof DynamicComplexProperty ? ref : null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return values.get(key(property.getName()));
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object value = get(ref);
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException(String.format(Locale.ROOT, "%s has no property %s", type.getName(), name));
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException(String.format(Locale.ROOT, "%s has no property %s", type.getName(), name));
        }
        set(property, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty ref = refOf(property);
        if (ref != null) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (!String.valueOf(id).equals(String.valueOf(get(property)))) {
                set(ref, id);
            }
            return;
        }
        Object converted = convert((DynamicProperty) property, value);
        values.put(key(property.getName()), converted);
        getDataEntityState().markDirty(property);
        DynamicProperty idProperty = property instanceof DynamicComplexProperty ? type.getProperty(property.getName() + "_id") : null;
        if (idProperty != null) {
            values.put(key(idProperty.getName()), converted == null ? idProperty.getDefaultValue() : ((DynamicObject) converted).getPkValue());
        }
    }

    /** Stores the value as given; for a "<ref>_id" property only the id, leaving the reference unloaded. */
    public void setValueFast(IDataEntityProperty property, Object value) {
        values.put(key(property.getName()), value);
    }

    private Object convert(DynamicProperty property, Object value) {
        Class<?> target = property.getPropertyType();
        if (property instanceof DynamicComplexProperty) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                return null;
            }
            DynamicObjectType refType = ((DynamicComplexProperty) property).getComplexType();
            return new DynamicObject(refType, value);
        }
        if (value == null || target == null || target.isInstance(value)) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.setParent(this);
                }
            }
            return value == null ? property.newDefaultValue(this) : value;
        }
        if (ILocaleString.class.isAssignableFrom(target)) {
            OrmLocaleValue locale = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> text : ((Map<?, ?>) value).entrySet()) {
                    locale.put(String.valueOf(text.getKey()), text.getValue() == null ? null : String.valueOf(text.getValue()));
                }
                return locale;
            }
            locale.setLocaleValue(String.valueOf(value));
            return locale;
        }
        if (target == Long.class) {
            return toLong(value);
        }
        if (target == Integer.class) {
            return (int) toLong(value);
        }
        if (target == BigDecimal.class) {
            return "".equals(value) ? null : new BigDecimal(String.valueOf(value));
        }
        if (target == Boolean.class) {
            return toBoolean(value);
        }
        if (target == String.class) {
            return String.valueOf(value);
        }
        return value;
    }

    private static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
