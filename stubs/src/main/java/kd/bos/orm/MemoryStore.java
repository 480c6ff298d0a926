/*
 * Part of the host stand-in: the one in-memory store behind the ORM helpers. Saved objects are
 * kept as snapshots per entity with their references reduced to ids; loading resolves the
 * references from the store again. Queries flatten a main object over the rows of the entry (or
 * multi-select base data) that the selected fields name, evaluate QFilters on property paths
 * ("a.b", through references and entries) and sort by "field [asc|desc]" lists.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    /** The stored rows of an entity, kept by its table (a query entity reads its main entity's table). */
    private static Map<Object, DynamicObject> table(String entity) {
        String table = EntityMetadataCache.isDefined(entity) ? EntityMetadataCache.getDataEntityType(entity).getAlias() : null;
        return TABLES.computeIfAbsent((table == null ? entity : table).toLowerCase(Locale.ROOT), k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = String.valueOf(pk).trim();
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    public static void clear() {
        TABLES.clear();
    }

    /** Stores snapshots; the caller's objects keep their state (a new object stays new, as on the host). */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj, 0, false));
        }
        return objs;
    }

    private static void assignIds(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && isEmptyPk(obj.getPkValue())) {
            obj.set(pk, ID.genLongId());
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(property)) {
                    assignIds(row);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** Copies an object; references become bare id objects (store) or are resolved from the store (load). */
    private static DynamicObject copy(DynamicObject source, int depth, boolean resolve) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, depth, resolve));
                }
            } else if (property instanceof DynamicComplexProperty) {
                if (value != null) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject stored = resolve && depth < 3 ? find(ref.getDataEntityType().getName(), ref.getPkValue()) : null;
                    target.set(property, stored != null ? copy(stored, depth + 1, true)
                            : new DynamicObject(ref.getDataEntityType(), ref.getPkValue()));
                }
            } else if (value instanceof ILocaleString) {
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.putAll((ILocaleString) value);
                target.set(property, locale);
            } else {
                target.set(property, value);
            }
        }
        target.setFromDatabase(true);
        return target;
    }

    private static DynamicObject find(String entity, Object pk) {
        return isEmptyPk(pk) ? null : table(entity).get(key(pk));
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored, 0, true);
    }

    /** Resolved copies of the stored objects that pass the filters, sorted and paged. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<Context> contexts = contexts(entity, null, filters, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (int i = Math.max(start, 0); i < contexts.size() && (limit < 0 || result.size() < limit); i++) {
            result.add(copy(contexts.get(i).main, 0, true));
        }
        return result;
    }

    public static int delete(String entity, Collection<?> pks) {
        int count = 0;
        for (Object pk : pks) {
            if (!isEmptyPk(pk) && table(entity).remove(key(pk)) != null) {
                count++;
            }
        }
        return count;
    }

    /** Column names (alias or path) of a select list. */
    public static List<String[]> columns(String selectFields) {
        List<String[]> columns = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty()) {
            return columns;
        }
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
            columns.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        return columns;
    }

    /** Rows of the select list over the entity, one per row of the entry the fields name. */
    public static List<Object[]> query(String entity, List<String[]> columns, QFilter[] filters, String orderBy, int top) {
        String bind = null;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (String[] column : columns) {
            String head = column[0].split("\\.")[0];
            // Only the first entry named in the select list is flattened into rows; a path into
            // any other entry gives just the first of its values, unlike a SQL join, which would
            // give a row for each combination of entry rows.
            if (type.getProperty(head) instanceof DynamicCollectionProperty) {
                bind = head;
                break;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Context context : contexts(entity, bind, filters, orderBy)) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                List<Object> values = context.values(columns.get(i)[0]);
                row[i] = values.isEmpty() ? null : values.get(0);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The value class of a property path, as a query returns it. */
    public static Class<?> typeOf(String entity, String path) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            DynamicProperty property = type.getProperty(segments[i]);
            if (property == null) {
                return segments[i].endsWith("_id") ? Long.class : Object.class;
            }
            if (i == segments.length - 1) {
                if (property instanceof DynamicComplexProperty || property instanceof DynamicCollectionProperty) {
                    return Long.class;
                }
                return property instanceof MuliLangTextProp ? String.class : property.getPropertyType();
            }
            if (property instanceof DynamicComplexProperty) {
                type = ((DynamicComplexProperty) property).getComplexType();
            } else if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getItemType();
            } else {
                return Object.class;
            }
        }
        return Object.class;
    }

    private static List<Context> contexts(String entity, String bind, QFilter[] filters, String orderBy) {
        List<DynamicObject> stored;
        synchronized (table(entity)) {
            stored = new ArrayList<>(table(entity).values());
        }
        List<Context> contexts = new ArrayList<>();
        for (DynamicObject snapshot : stored) {
            DynamicObject main = copy(snapshot, 0, true);
            List<DynamicObject> rows = bind == null ? Collections.emptyList() : main.getDynamicObjectCollection(bind);
            if (rows.isEmpty()) {
                contexts.add(new Context(main, bind, null));
            }
            for (DynamicObject row : rows) {
                contexts.add(new Context(main, bind, row));
            }
        }
        contexts.removeIf(context -> !context.accept(filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Context> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<Context> next = (a, b) -> {
                    List<Object> va = a.values(parts[0]);
                    List<Object> vb = b.values(parts[0]);
                    Object x = va.isEmpty() ? null : va.get(0);
                    Object y = vb.isEmpty() ? null : vb.get(0);
                    Integer c = x == null || y == null ? Integer.valueOf(x == null ? (y == null ? 0 : -1) : 1) : QFilter.compare(x, y);
                    return c == null ? 0 : c;
                };
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            contexts.sort(order);
        }
        return contexts;
    }

    /** One main object, bound to one row of the flattened entry (or none). */
    private static final class Context {
        private final DynamicObject main;
        private final String bind;
        private final DynamicObject row;

        private Context(DynamicObject main, String bind, DynamicObject row) {
            this.main = main;
            this.bind = bind;
            this.row = row;
        }

        private boolean accept(QFilter[] filters) {
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(this::values)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            collect(main, path.trim().split("\\."), 0, out);
            return out;
        }

        private void collect(DynamicObject obj, String[] segments, int i, List<Object> out) {
            DynamicProperty property = obj.getDataEntityType().getProperty(segments[i]);
            if (property == null && segments[i].endsWith("_id")) {
                property = obj.getDataEntityType().getProperty(segments[i].substring(0, segments[i].length() - 3));
            }
            if (property == null) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "%s has no property %s",
                        obj.getDataEntityType().getName(), String.join(".", segments)));
            }
            Object value = obj.get(property);
            boolean last = i == segments.length - 1;
            if (property instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = row != null && property.getName().equalsIgnoreCase(bind)
                        ? Collections.singletonList(row) : (DynamicObjectCollection) value;
                for (DynamicObject item : rows) {
                    if (last) {
                        out.add(item.getPkValue());
                    } else {
                        collect(item, segments, i + 1, out);
                    }
                }
            } else if (property instanceof DynamicComplexProperty) {
                if (value == null) {
                    out.add(last ? (Object) 0L : null);
                } else if (last) {
                    out.add(((DynamicObject) value).getPkValue());
                } else {
                    collect((DynamicObject) value, segments, i + 1, out);
                }
            } else if (last) {
                out.add(value instanceof LocaleString ? value.toString() : value);
            } else {
                out.add(null);
            }
        }
    }
}
