package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a query condition, with the conditions and-ed to it. Records
 * compare by id, numbers by value, a Date with date text; an unset field counts as 0 or as " ",
 * as the host's database keeps blank text as one space.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Adds the property names this filter and its and-ed conditions read.
     */
    public void addProperties(Collection<String> properties) {
        properties.add(property);
        ands.forEach(filter -> filter.addProperties(properties));
    }

    /**
     * Whether the values that the resolver gives for the property names meet this filter and
     * every condition and-ed to it.
     */
    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        boolean result;
        switch (cp.trim().toLowerCase()) {
            case "=":
                result = compare(actual, value) == 0;
                break;
            case "!=":
                result = compare(actual, value) != 0;
                break;
            case ">=":
                result = compare(actual, value) >= 0;
                break;
            case "<=":
                result = compare(actual, value) <= 0;
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                result = values.stream().anyMatch(v -> compare(actual, v) == 0);
                break;
            // Only these five compare types work here; the host platform's QFilter also takes
            // others, such as > , < and like.
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
        return result && ands.stream().allMatch(filter -> filter.test(resolver));
    }

    private static int compare(Object actual, Object expected) {
        Object a = normalize(actual, expected);
        Object b = normalize(expected, actual);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object normalize(Object value, Object other) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return other instanceof String ? " " : 0L;
        }
        return value instanceof String && ((String) value).trim().isEmpty() ? " " : value;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
