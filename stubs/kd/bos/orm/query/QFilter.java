/*
 * Stand-in for the host platform's QFilter: a condition "property cp value" or an expression with '?'
 * parameters (QFilter.of), with the filters joined to it by and/or. The stand-in's query engine
 * (kd.bos.stub.Query) asks it for the paths it reads (paths) and whether a row matches (matches).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    /** The expression of QFilter.of, else null; its '?' parameters are in value (an Object[]). */
    private String expression;
    private transient Expr parsed;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp(cp);
        this.value = value;
    }

    private static String cp(String cp) {
        return cp == null ? null : cp.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(expression, "expr", params == null ? new Object[0] : params);
        f.expression = expression;
        return f;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.expression = expression;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp(cp);
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    /** The filters that are and-ed together here, each without nests; the whole filter if an "or" joins it. */
    public List<QFilter> recombine() {
        for (QFilterNest n : nests) {
            if ("or".equals(n.op)) {
                return Collections.singletonList(this);
            }
        }
        List<QFilter> parts = new ArrayList<>();
        QFilter self = new QFilter(property, cp, value);
        self.expression = expression;
        parts.add(self);
        for (QFilterNest n : nests) {
            parts.addAll(n.filter.recombine());
        }
        return parts;
    }

    /** Stand-in only: the property paths this filter and its nests read. */
    public void paths(Collection<String> out) {
        if (expression != null) {
            out.addAll(expr().columns());
        } else if (property != null) {
            out.add(property);
        }
        for (QFilterNest n : nests) {
            n.filter.paths(out);
        }
    }

    /** Stand-in only: whether the row whose path values column gives matches, nests applied left to right. */
    public boolean matches(Function<String, Object> column) {
        boolean result = matchesSelf(column);
        for (QFilterNest n : nests) {
            if ("or".equals(n.op)) {
                result = result || n.filter.matches(column);
            } else {
                result = result && n.filter.matches(column);
            }
        }
        return result;
    }

    private Expr expr() {
        if (parsed == null) {
            parsed = Expr.parse(expression);
        }
        return parsed;
    }

    private boolean matchesSelf(Function<String, Object> column) {
        if (expression != null) {
            return expr().test(column, (Object[]) value);
        }
        // A property written as a literal ("1" in new QFilter("1", "!=", 1)) is its own value.
        Object v = property.matches("-?\\d+") ? Long.valueOf(property) : column.apply(property);
        if (v == null) {
            return "is null".equals(cp);
        }
        switch (cp) {
            case "=":
                return value != null && Values.eq(v, value);
            case "!=":
            case "<>":
                return value != null && !Values.eq(v, value);
            case ">":
                return value != null && Values.compare(v, value) > 0;
            case ">=":
                return value != null && Values.compare(v, value) >= 0;
            case "<":
                return value != null && Values.compare(v, value) < 0;
            case "<=":
                return value != null && Values.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return value != null && Values.like(v, Values.toStr(value));
            case "is null":
                return false;
            case "is not null":
                return true;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object item : Expr.flatten(value)) {
            if (item != null && Values.eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }
}
