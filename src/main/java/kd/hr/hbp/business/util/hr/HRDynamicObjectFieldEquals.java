/*
 * Compares chosen fields of two dynamic objects and answers whether they hold the same data,
 * choosing a rule by property kind. Basedata references and complex values match by primary key,
 * compared as text. Multi-basedata matches by the set of referenced keys. Flex values match
 * sub-field by sub-field, and simple values are normalised first. Everything else goes to a
 * generic check in which null and empty strings, collections, maps and arrays count as equal, and
 * maps and lists are compared recursively. The class keeps no state; isFieldsEqual is the only
 * entry point.
 */
package kd.hr.hbp.business.util.hr;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

public class HRDynamicObjectFieldEquals {

    /**
     * Field read from each row of a multi-basedata collection to reach the basedata object that
     * the row references.
     */
    private static final String MUL_BASEDATA_REF_FIELD = "fbasedataid";

    /**
     * Returns true when both objects are null or no keys are given, and false when only one object
     * is null or the entity type names differ. Properties are looked up on obj1's type only, and
     * keys unknown to that type are skipped, so a misspelled key never yields false.
     */
    public static boolean isFieldsEqual(DynamicObject obj1, DynamicObject obj2, Collection<String> fieldKeys) {

        if (obj1 == null && obj2 == null) {
            return true;
        }

        if (obj1 == null || obj2 == null) {
            return false;
        }

        if (fieldKeys == null || fieldKeys.isEmpty()) {
            return true;
        }

        if (!obj1.getDynamicObjectType().getName().equals(obj2.getDynamicObjectType().getName())) {
            return false;
        }

        DataEntityPropertyCollection properties = obj1.getDynamicObjectType().getProperties();

        for (String fieldKey : fieldKeys) {
            IDataEntityProperty property = properties.get(fieldKey);

            if (property != null && !isFieldValueEqual(obj1, obj2, property)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first matching instanceof branch wins, so a property that fits several checks is handled
     * by the earliest one in this chain.
     */
    private static boolean isFieldValueEqual(DynamicObject obj1, DynamicObject obj2, IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            return isMulBasedataEqual(obj1, obj2, property);
        } else if (property instanceof FlexProp) {
            return isFlexEqual(obj1, obj2, property);
        } else if (property instanceof BasedataProp) {
            return isBasedataEqual(obj1, obj2, (BasedataProp) property);
        } else if (property instanceof DynamicSimpleProperty) {
            return isSimplePropertyEqual(obj1, obj2, property);
        } else if (property instanceof DynamicComplexProperty) {
            return isComplexPropertyEqual(obj1, obj2, property);
        } else {
            Object value1 = property.getValue(obj1);
            Object value2 = property.getValue(obj2);
            return isValueEqual(value1, value2);
        }
    }

    /**
     * Reads the referenced object by property name on each side and compares only their primary
     * keys, not their contents.
     */
    private static boolean isBasedataEqual(DynamicObject obj1, DynamicObject obj2, BasedataProp basedataProp) {
        DynamicObject dyObj1 = obj1.getDynamicObject(basedataProp.getName());
        DynamicObject dyObj2 = obj2.getDynamicObject(basedataProp.getName());

        return isDynamicObjectPkEqual(dyObj1, dyObj2);
    }

    /**
     * A value that is not a collection becomes null and extracts to an empty set, so a missing
     * collection equals an empty one. Rows referencing keys 1, 2, 2 equal rows referencing 2, 1,
     * because order and repeats are dropped.
     */
    private static boolean isMulBasedataEqual(DynamicObject obj1, DynamicObject obj2, IDataEntityProperty property) {
        Object value1 = property.getValue(obj1);
        Object value2 = property.getValue(obj2);

        DynamicObjectCollection coll1 = value1 instanceof DynamicObjectCollection ? (DynamicObjectCollection) value1 : null;
        DynamicObjectCollection coll2 = value2 instanceof DynamicObjectCollection ? (DynamicObjectCollection) value2 : null;

        Set<String> ids1 = extractMulBasedataIds(coll1);
        Set<String> ids2 = extractMulBasedataIds(coll2);

        return ids1.equals(ids2);
    }

    /**
     * Rows with no referenced object, or whose object has a null key, are skipped rather than
     * failing the comparison.
     */
    private static Set<String> extractMulBasedataIds(DynamicObjectCollection collection) {
        Set<String> ids = new TreeSet<>();

        if (collection == null || collection.isEmpty()) {
            return ids;
        }

        for (DynamicObject item : collection) {
            DynamicObject basedata = item.getDynamicObject(MUL_BASEDATA_REF_FIELD);
            if (basedata != null) {
                Object pk = basedata.getPkValue();
                if (pk != null) {
                    ids.add(String.valueOf(pk));
                }
            }
        }

        return ids;
    }

    /**
     * When both sides are objects, they must have the same property count, and then each of
     * flex1's properties is read from flex2. A read that throws on flex2 is treated as null, so it
     * matches an empty or null value in flex1. If only one side is an object, the generic check
     * decides.
     */
    private static boolean isFlexEqual(DynamicObject obj1, DynamicObject obj2, IDataEntityProperty property) {
        Object value1 = property.getValue(obj1);
        Object value2 = property.getValue(obj2);

        if (value1 instanceof DynamicObject && value2 instanceof DynamicObject) {
            DynamicObject flex1 = (DynamicObject) value1;
            DynamicObject flex2 = (DynamicObject) value2;

            DataEntityPropertyCollection flexProps1 = flex1.getDynamicObjectType().getProperties();
            DataEntityPropertyCollection flexProps2 = flex2.getDynamicObjectType().getProperties();

            if (flexProps1.size() != flexProps2.size()) {
                return false;
            }

            for (IDataEntityProperty flexProp : flexProps1) {
                Object v1 = flexProp.getValue(flex1);

                Object v2;
                try {
                    v2 = flexProp.getValue(flex2);
                } catch (Exception e) {
                    v2 = null;
                }

                if (!isValueEqual(v1, v2)) {
                    return false;
                }
            }
            return true;
        }

        return isValueEqual(value1, value2);
    }

    /**
     * Locale strings compare by their toString text whenever either side is one. BigDecimal uses
     * compareTo, so 1.0 equals 1.00 although equals would say no. Dates compare by epoch
     * milliseconds, ignoring their runtime class.
     */
    private static boolean isSimplePropertyEqual(DynamicObject obj1, DynamicObject obj2, IDataEntityProperty property) {
        Object value1 = property.getValue(obj1);
        Object value2 = property.getValue(obj2);

        if (value1 instanceof ILocaleString || value2 instanceof ILocaleString) {
            String str1 = value1 != null ? value1.toString() : null;
            String str2 = value2 != null ? value2.toString() : null;
            return isValueEqual(str1, str2);
        }

        if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
            return ((BigDecimal) value1).compareTo((BigDecimal) value2) == 0;
        }

        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).getTime() == ((Date) value2).getTime();
        }

        return isValueEqual(value1, value2);
    }

    /**
     * A single nested object matches by primary key only. A nested collection matches by the set
     * of its rows' keys.
     */
    private static boolean isComplexPropertyEqual(DynamicObject obj1, DynamicObject obj2, IDataEntityProperty property) {
        Object value1 = property.getValue(obj1);
        Object value2 = property.getValue(obj2);

        if (value1 instanceof DynamicObject && value2 instanceof DynamicObject) {
            return isDynamicObjectPkEqual((DynamicObject) value1, (DynamicObject) value2);
        }

        if (value1 instanceof DynamicObjectCollection && value2 instanceof DynamicObjectCollection) {
            return isDynamicObjectCollectionEqual((DynamicObjectCollection) value1, (DynamicObjectCollection) value2);
        }

        return isValueEqual(value1, value2);
    }

    /**
     * Two nulls are equal, one null is not.
     */
    private static boolean isDynamicObjectPkEqual(DynamicObject dyObj1, DynamicObject dyObj2) {
        if (dyObj1 == null && dyObj2 == null) {
            return true;
        }

        if (dyObj1 == null || dyObj2 == null) {
            return false;
        }

        Object pk1 = dyObj1.getPkValue();
        Object pk2 = dyObj2.getPkValue();

        // A missing key on either side means unequal, even when both keys are missing.
        if (pk1 == null || pk2 == null) {
            return false;
        }

        // Keys compare as text, so a Long 5 and a String "5" match.
        return String.valueOf(pk1).equals(String.valueOf(pk2));
    }

    /**
     * The size check counts rows, but the key sets drop order and repeats. Rows keyed 1, 1, 2 and
     * rows keyed 1, 2, 2 are both three rows with the set {1, 2}, so they compare equal.
     */
    private static boolean isDynamicObjectCollectionEqual(DynamicObjectCollection coll1, DynamicObjectCollection coll2) {
        if (coll1 == null && coll2 == null) {
            return true;
        }

        if (coll1 == null || coll2 == null) {
            return false;
        }

        if (coll1.size() != coll2.size()) {
            return false;
        }

        Set<String> pks1 = new TreeSet<>();
        Set<String> pks2 = new TreeSet<>();

        for (DynamicObject item : coll1) {
            Object pk = item.getPkValue();
            if (pk == null) {
                return false;
            }
            pks1.add(String.valueOf(pk));
        }

        for (DynamicObject item : coll2) {
            Object pk = item.getPkValue();
            if (pk == null) {
                return false;
            }
            pks2.add(String.valueOf(pk));
        }

        return pks1.equals(pks2);
    }

    /**
     * A null or empty value equals any other null or empty value, so null equals "" and null
     * equals an empty list. Once one side is non-empty, a null on the other side is unequal. Maps
     * and lists recurse element-wise, and all other values fall back to equals.
     */
    private static boolean isValueEqual(Object value1, Object value2) {
        if (isEmptyValue(value1) && isEmptyValue(value2)) {
            return true;
        }

        if (value1 == null || value2 == null) {
            return false;
        }

        if (value1 instanceof Map && value2 instanceof Map) {
            return isMapEqual((Map<?, ?>) value1, (Map<?, ?>) value2);
        } else if (value1 instanceof List && value2 instanceof List) {
            return isListEqual((List<?>) value1, (List<?>) value2);
        }

        return value1.equals(value2);
    }

    /**
     * Values of any other type, numbers included, are never empty.
     */
    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        boolean empty = false;
        if (value instanceof CharSequence) {
            empty = ((CharSequence) value).length() == 0;
        } else if (value instanceof Collection) {
            empty = ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            empty = ((Map<?, ?>) value).isEmpty();
        } else if (value.getClass().isArray()) {
            empty = Array.getLength(value) == 0;
        }
        return empty;
    }

    /**
     * Entries are walked from map1 only; after the size check, a key absent from map2 makes the
     * maps unequal, so both maps must hold the same keys.
     */
    private static boolean isMapEqual(Map<?, ?> map1, Map<?, ?> map2) {
        if (map1.size() != map2.size()) {
            return false;
        }

        for (Map.Entry<?, ?> entry : map1.entrySet()) {
            if (!map2.containsKey(entry.getKey()) || !isValueEqual(entry.getValue(), map2.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Elements are compared by position, so order matters, unlike the key-set checks above.
     */
    private static boolean isListEqual(List<?> list1, List<?> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }

        for (int i = 0; i < list1.size(); i++) {
            if (!isValueEqual(list1.get(i), list2.get(i))) {
                return false;
            }
        }
        return true;
    }
}
