/*
 * Stand-in only, not a class of the host platform: the value semantics that the stand-in's filters,
 * expressions, typed getters, groupings and orderings share (numbers across types, a reference by its
 * id, booleans as "1"/"0", SQL like, equality keys, order-by items).
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    /** A value as a row holds it: a reference as its id, multilingual text as its text, a char as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBool(a);
            Boolean y = toBool(b);
            return Boolean.compare(Boolean.TRUE.equals(x), Boolean.TRUE.equals(y));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof String || b instanceof String) {
            return toStr(a).compareTo(toStr(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static boolean eq(Object a, Object b) {
        if (plain(a) == null || plain(b) == null) {
            return plain(a) == null && plain(b) == null;
        }
        return compare(a, b) == 0;
    }

    public static boolean like(Object value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(toStr(value)).matches();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Long toLong(Object v) {
        if (v instanceof Long) {
            return (Long) v;
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null || v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        BigDecimal d = number(v);
        if (d == null) {
            throw new NumberFormatException("not a number: " + v);
        }
        return d;
    }

    public static Boolean toBool(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return number(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** A value made comparable by equals/hashCode: numbers by their value, dates by their time, chars as text. */
    public static Object key(Object v) {
        if (v instanceof BigDecimal || v instanceof Number && !(v instanceof Long || v instanceof Integer)) {
            BigDecimal d = toBigDecimal(v).stripTrailingZeros();
            return d.scale() <= 0 && d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                    && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 ? (Object) d.longValue() : d;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v == null ? Arrays.asList() : v;
    }

    /** The keys of a row's values, as a list. */
    public static List<Object> keys(Object[] row) {
        List<Object> k = new ArrayList<>(row.length);
        for (Object v : row) {
            k.add(key(v));
        }
        return k;
    }

    /** The order items ("name [asc|desc]") of order-by texts such as "a desc, b", as words; empty ones dropped. */
    public static List<String[]> orderItems(String... texts) {
        List<String[]> out = new ArrayList<>();
        for (String text : texts) {
            for (String part : text.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    out.add(w);
                }
            }
        }
        return out;
    }

    /** Compares by the order items, nulls first; reader(k) reads the value of the k-th item's name. */
    public static <T> Comparator<T> order(List<String[]> items, IntFunction<Function<T, Object>> reader) {
        Comparator<T> c = (a, b) -> 0;
        for (int k = 0; k < items.size(); k++) {
            Function<T, Object> read = reader.apply(k);
            Comparator<T> one = (a, b) -> compare(read.apply(a), read.apply(b));
            c = c.thenComparing(items.get(k).length > 1 && "desc".equalsIgnoreCase(items.get(k)[1]) ? one.reversed() : one);
        }
        return c;
    }

    /** The class of the first value in column col of rows that is not null; null when there is none. */
    public static Class<?> classOf(List<Object[]> rows, int col) {
        for (Object[] r : rows) {
            if (r[col] != null) {
                return r[col].getClass();
            }
        }
        return null;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
