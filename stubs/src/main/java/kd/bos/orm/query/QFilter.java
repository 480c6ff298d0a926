/*
 * Stand-in for the host's query filter: property, comparison and value, with and/or nests. It is
 * evaluated on stored objects by the in-memory ORM (see MemoryStore), with SQL precedence: the
 * "and" chains bind before "or".
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final Object originValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.originValue = value;
    }

    /** The filter with its nests as text (Java serialization, Base64). */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses a filter written as text: conditions "property op value" joined by and/or, with op
     * one of = != <> > >= < <= in, not in, like, is null, is not null and a value that is a number,
     * a quoted text, a (list) or ?, which takes the next of the params.
     */
    public static QFilter of(String expression, Object... params) {
        java.util.Iterator<Object> values = Arrays.asList(params).iterator();
        QFilter result = null;
        String op = "and";
        for (String part : expression.trim().split("(?i)\\s+(?=(and|or)\\s)|(?<=\\s(and|or))\\s+")) {
            if ("and".equalsIgnoreCase(part) || "or".equalsIgnoreCase(part)) {
                op = part.toLowerCase(Locale.ROOT);
                continue;
            }
            java.util.regex.Matcher m = Pattern.compile("(?i)^\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|not\\s+in|in|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*$")
                    .matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter " + expression);
            }
            String cp = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            QFilter filter = new QFilter(m.group(1), cp, cp.startsWith("is ") ? null : literal(m.group(3), values));
            result = result == null ? filter : "or".equals(op) ? result.or(filter) : result.and(filter);
        }
        return result;
    }

    private static Object literal(String text, java.util.Iterator<Object> params) {
        if ("?".equals(text)) {
            return params.next();
        }
        if (text.startsWith("(") && text.endsWith(")")) {
            List<Object> list = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                list.add(literal(item.trim(), params));
            }
            return list;
        }
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, QEmptyValue.value);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, QEmptyValue.value);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A deep copy: the nested filters are copied too. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    /** A copy of the filter, with its nests copied too or without nests (the host's internal copy). */
    public QFilter __copy(boolean withNests) {
        return withNests ? copy() : new QFilter(property, cp, value);
    }

    /** Replaces the compared value (the host's internal setter). */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** Whether the value is an expression over other properties; this stand-in builds none. */
    public boolean isExpressValue() {
        return false;
    }

    /** property like %value%. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    /** Joins a filter by "and" or "or" in front of the existing nests. */
    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op.toLowerCase(Locale.ROOT), filter));
        return this;
    }

    /**
     * Applies the function to this filter and to every nested one; nests are replaced by their
     * results, and a head replaced by another filter takes this filter's nests along.
     */
    public QFilter trans(Function<QFilter, QFilter> function) {
        for (int i = 0; i < nests.size(); i++) {
            QFilterNest nest = nests.get(i);
            nests.set(i, new QFilterNest(nest.op, nest.filter.trans(function)));
        }
        QFilter result = function.apply(this);
        if (result != this) {
            result.nests.addAll(nests);
        }
        return result;
    }

    public List<QFilterNest> getNests(boolean copy) {
        return copy ? new ArrayList<>(nests) : nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** Points the filter at another property (the host's internal setter). */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** Changes the filter's operator (the host's internal setter). */
    public void __setCP(String cp) {
        this.cp = cp;
    }

    /** The filter's properties: a quick search names several, comma-separated. */
    public String[] getProperties() {
        return getProperty().split(",");
    }

    public String getCP() {
        return cp;
    }

    /** The value as the filter was made with, before any change of it. */
    public Object getOriginValue() {
        return originValue;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Evaluates the filter; the resolver gives the candidate values of a property path (several
     * when the path runs through rows of an entry, any of which may match).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = false;
        boolean chain = testSelf(resolver);
        for (QFilterNest nest : nests) {
            boolean next = nest.filter.test(resolver);
            if (nest.isAnd()) {
                chain = chain && next;
            } else {
                result = result || chain;
                chain = next;
            }
        }
        return result || chain;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if ("1".equals(property) && ("=".equals(cp) || "!=".equals(cp))) {
            return String.valueOf(value).equals("1") == "=".equals(cp);
        }
        List<Object> candidates = resolver.apply(property);
        String op = cp.trim().toLowerCase(Locale.ROOT);
        if ("is null".equals(op)) {
            return candidates.isEmpty() || candidates.stream().anyMatch(c -> c == null || "".equals(c.toString().trim()));
        }
        if ("is not null".equals(op)) {
            return candidates.stream().anyMatch(c -> c != null && !"".equals(c.toString().trim()));
        }
        if (op.startsWith("not ") || "!=".equals(op) || "<>".equals(op)) {
            String positive = "!=".equals(op) || "<>".equals(op) ? "=" : op.substring(4);
            return candidates.isEmpty() || candidates.stream().noneMatch(c -> matches(c, positive, value));
        }
        return candidates.stream().anyMatch(c -> matches(c, op, value));
    }

    private static boolean matches(Object stored, String op, Object value) {
        switch (op) {
            case "in":
                return values(value).stream().anyMatch(v -> Integer.valueOf(0).equals(compare(stored, v)));
            case "like":
            case "ftlike":
                if (stored == null || value == null) {
                    return false;
                }
                String regex = Pattern.quote(value.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(normalize(stored).toString()).matches();
            default:
                Integer c = compare(stored, value);
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare " + op);
                }
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Compares a stored value with a filter value after coercing the filter value to the stored kind; null if they cannot be compared. */
    public static Integer compare(Object stored, Object filterValue) {
        Object a = normalize(stored);
        Object b = normalize(filterValue);
        if (a == null || b == null) {
            return null;
        }
        try {
            if (a instanceof Boolean) {
                boolean bb = b instanceof Boolean ? (Boolean) b : "1".equals(b.toString()) || "true".equalsIgnoreCase(b.toString());
                return Boolean.compare((Boolean) a, bb);
            }
            if (a instanceof Number || b instanceof Number) {
                if (a.toString().trim().isEmpty() || b.toString().trim().isEmpty()) {
                    return null;
                }
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
            if (a instanceof Date) {
                Date db = b instanceof Date ? (Date) b : parseDate(b.toString());
                return ((Date) a).compareTo(db);
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date parseDate(String text) throws ParseException {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
    }

    @Override
    public String toString() {
        // A lone condition prints bare ("1 != 1", as the module's checks compare it); with nests,
        // each part is bracketed.
        if (nests.isEmpty()) {
            return property + " " + cp + " " + value;
        }
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value).append(')');
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(' ').append(nest.filter);
        }
        return sb.toString();
    }

    /** An "and" or "or" joined filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
