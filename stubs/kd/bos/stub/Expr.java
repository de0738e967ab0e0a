/*
 * Stand-in only, not a class of the host platform: the SQL-like expressions of the stand-in (QFilter.of,
 * DataSet filter/select/groupBy, select items of queries, raw SQL), parsed with JSqlParser and evaluated
 * over a row given as a column-lookup function. Value semantics come from Values.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public final class Expr {

    /** One evaluation: the row's column lookup and the '?' parameters. */
    private static final class Ctx {
        final Function<String, Object> column;
        final Object[] params;

        Ctx(Function<String, Object> column, Object[] params) {
            this.column = column;
            this.params = params == null ? new Object[0] : params;
        }
    }

    /** A compiled node. */
    private interface Node {
        Object ev(Ctx c);
    }

    /** A select item: its expression and its alias (or null). */
    public static final class Item {
        public final Expr expr;
        public final String alias;
        public final String text;

        public Item(Expr expr, String alias, String text) {
            this.expr = expr;
            this.alias = alias;
            this.text = text;
        }

        /** The alias, else the column name when the item is a plain column, else the item's text. */
        public String name() {
            if (alias != null) {
                return alias;
            }
            return expr.column != null ? expr.column : text.trim();
        }
    }

    private final String text;
    private final Set<String> columns = new LinkedHashSet<>();
    private int paramCount;
    private Node root;
    private Expression tree;
    private String column;

    private Expr(String text) {
        this.text = text;
    }

    public static Expr parse(String text) {
        if (PATH.matcher(text.trim()).matches() && !"null".equalsIgnoreCase(text.trim())
                && !"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim())) {
            return columnExpr(text.trim());
        }
        try {
            return of(CCJSqlParserUtil.parseExpression(prepare(text), false), text);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("Cannot parse expression: " + text, e);
        }
    }

    /** Wraps an already parsed expression (raw SQL). */
    public static Expr of(Expression e, String text) {
        Expr x = new Expr(text);
        x.root = x.compile(e);
        x.tree = e;
        if (e instanceof Column) {
            x.column = unquote(((Column) e).getFullyQualifiedName());
        }
        return x;
    }

    /** Parses a select list ("a, b x, cast(c as Long) as c, 1 AS n") into items. */
    public static List<Item> items(String selectList) {
        List<Item> out = new ArrayList<>();
        for (String part : split(selectList)) {
            out.add(item(part));
        }
        return out;
    }

    /** Splits at the commas outside parentheses and quotes. */
    public static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                out.add(list.substring(start, i));
                start = i + 1;
            }
        }
        out.add(list.substring(start));
        out.removeIf(x -> x.trim().isEmpty());
        return out;
    }

    private static Item parseItem(String text) {
        try {
            PlainSelect ps = (PlainSelect) CCJSqlParserUtil.parse("SELECT " + prepare(text));
            SelectItem<?> si = ps.getSelectItems().get(0);
            Expression e = si.getExpression();
            return new Item(of(e, text), si.getAlias() == null ? null : unquote(si.getAlias().getName()),
                    e.toString());
        } catch (JSQLParserException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot parse select item: " + text, e);
        }
    }

    /** A name without its quotes ("a"."b" gives a.b). */
    public static String unquote(String name) {
        return name == null ? null : name.replace("\"", "").replace("`", "").replace("[", "").replace("]", "");
    }

    private static final java.util.regex.Pattern PATH = java.util.regex.Pattern.compile("[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*");
    private static final java.util.regex.Pattern ALIASED = java.util.regex.Pattern.compile(
            "\\s*([A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*)(?:\\s+(?i:as))?\\s+([A-Za-z_][\\w]*)\\s*");

    /** The expression that reads one column (of any name). */
    public static Expr columnExpr(String name) {
        Column c = new Column(name);
        Expr x = new Expr(name);
        x.columns.add(name);
        x.root = cx -> cx.column.apply(name);
        x.tree = c;
        x.column = name;
        return x;
    }

    /** One select item: "path", "path alias", "path as alias" or any expression with an optional alias. */
    public static Item item(String text) {
        String t = text.trim();
        if (PATH.matcher(t).matches() && !"null".equalsIgnoreCase(t) && !"true".equalsIgnoreCase(t)
                && !"false".equalsIgnoreCase(t)) {
            return new Item(columnExpr(t), null, t);
        }
        java.util.regex.Matcher m = ALIASED.matcher(t);
        if (m.matches() && !"null".equalsIgnoreCase(m.group(1)) && !"end".equalsIgnoreCase(m.group(1))) {
            return new Item(columnExpr(m.group(1)), m.group(2), m.group(1));
        }
        return parseItem(t);
    }

    /** 12L and 0l become casts to Long; the rest of the text is left as it is. */
    static String prepare(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                sb.append(text, i, Math.min(j + 1, n));
                i = j;
            } else if (Character.isDigit(ch) && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1))
                    && text.charAt(i - 1) != '_' && text.charAt(i - 1) != '.')) {
                int j = i;
                while (j < n && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                if (j < n && (text.charAt(j) == 'L' || text.charAt(j) == 'l')
                        && (j + 1 == n || !Character.isLetterOrDigit(text.charAt(j + 1)) && text.charAt(j + 1) != '_')) {
                    sb.append("CAST(").append(text, i, j).append(" AS LONG)");
                    i = j;
                } else {
                    sb.append(text, i, j);
                    i = j - 1;
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public Object eval(Function<String, Object> column, Object... params) {
        return root.ev(new Ctx(column, params));
    }

    /** The expression as a condition: true only when it evaluates to true (conditions on a null are unknown, null). */
    public boolean test(Function<String, Object> column, Object... params) {
        return truth(eval(column, params));
    }

    public List<String> columns() {
        return Collections.unmodifiableList(new ArrayList<>(columns));
    }

    /** The column's name when the expression is just a column, else null. */
    public String column() {
        return column;
    }

    public int paramCount() {
        return paramCount;
    }

    @Override
    public String toString() {
        return text;
    }

    /** The class of the values the expression gives, from the classes of the columns; null when unknown. */
    public Class<?> type(Function<String, Class<?>> columnType) {
        return typeOf(tree, columnType);
    }

    private static Class<?> typeOf(Expression e, Function<String, Class<?>> ct) {
        if (e instanceof Parenthesis) {
            return typeOf(((Parenthesis) e).getExpression(), ct);
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return typeOf(((ExpressionList<?>) e).get(0), ct);
        }
        if (e instanceof LongValue) {
            long v = ((LongValue) e).getValue();
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? Integer.class : Long.class;
        }
        if (e instanceof DoubleValue) {
            return BigDecimal.class;
        }
        if (e instanceof StringValue) {
            return String.class;
        }
        if (e instanceof Column) {
            String name = unquote(((Column) e).getFullyQualifiedName());
            if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                return Boolean.class;
            }
            return ct.apply(name);
        }
        if (e instanceof SignedExpression) {
            return typeOf(((SignedExpression) e).getExpression(), ct);
        }
        if (e instanceof CastExpression) {
            return castClass(((CastExpression) e).getColDataType().getDataType().toLowerCase(Locale.ROOT));
        }
        if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication
                || e instanceof Division) {
            Class<?> l = typeOf(((BinaryExpression) e).getLeftExpression(), ct);
            Class<?> r = typeOf(((BinaryExpression) e).getRightExpression(), ct);
            if (e instanceof Addition && (l == String.class || r == String.class)) {
                return String.class;
            }
            if (e instanceof Division) {
                return BigDecimal.class;
            }
            return wider(l, r);
        }
        if (e instanceof CaseExpression) {
            Class<?> t = null;
            for (WhenClause w : ((CaseExpression) e).getWhenClauses()) {
                t = wider(t, typeOf(w.getThenExpression(), ct));
            }
            Expression els = ((CaseExpression) e).getElseExpression();
            return els == null ? t : wider(t, typeOf(els, ct));
        }
        if (e instanceof NullValue || e instanceof JdbcParameter) {
            return null;
        }
        return Boolean.class;
    }

    /** The common class of two value classes: numbers widen (Integer, Long, BigDecimal), null gives the other. */
    private static Class<?> wider(Class<?> a, Class<?> b) {
        if (a == null || a == b) {
            return b;
        }
        if (b == null) {
            return a;
        }
        boolean na = Number.class.isAssignableFrom(a);
        boolean nb = Number.class.isAssignableFrom(b);
        if (na && nb) {
            if (a == Integer.class && b == Long.class || a == Long.class && b == Integer.class) {
                return Long.class;
            }
            return BigDecimal.class;
        }
        return na ? b : a;
    }

    // ---------------------------------------------------------------- compile

    private Node compile(Expression e) {
        if (e instanceof Parenthesis) {
            return compile(((Parenthesis) e).getExpression());
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return compile(((ExpressionList<?>) e).get(0));
        }
        if (e instanceof LongValue) {
            long v = ((LongValue) e).getValue();
            Object o = v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
            return c -> o;
        }
        if (e instanceof DoubleValue) {
            BigDecimal v = new BigDecimal(e.toString());
            return c -> v;
        }
        if (e instanceof StringValue) {
            String v = ((StringValue) e).getValue().replace("''", "'");
            return c -> v;
        }
        if (e instanceof NullValue) {
            return c -> null;
        }
        if (e instanceof JdbcParameter) {
            int idx = paramCount++;
            return c -> {
                if (idx >= c.params.length) {
                    throw new IllegalArgumentException("Missing parameter " + (idx + 1) + " of " + text);
                }
                return c.params[idx];
            };
        }
        if (e instanceof Column) {
            String name = unquote(((Column) e).getFullyQualifiedName());
            if ("true".equalsIgnoreCase(name)) {
                return c -> Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(name)) {
                return c -> Boolean.FALSE;
            }
            columns.add(name);
            return c -> c.column.apply(name);
        }
        if (e instanceof SignedExpression) {
            Node n = compile(((SignedExpression) e).getExpression());
            if (((SignedExpression) e).getSign() == '-') {
                return c -> negate(n.ev(c));
            }
            return n;
        }
        if (e instanceof NotExpression) {
            Node n = compile(((NotExpression) e).getExpression());
            return c -> {
                Object v = n.ev(c);
                return v == null ? null : !truth(v);
            };
        }
        if (e instanceof AndExpression) {
            Node l = compile(((BinaryExpression) e).getLeftExpression());
            Node r = compile(((BinaryExpression) e).getRightExpression());
            return c -> {
                Object a = l.ev(c);
                if (a != null && !truth(a)) {
                    return false;
                }
                Object b = r.ev(c);
                if (b != null && !truth(b)) {
                    return false;
                }
                return a == null || b == null ? null : Boolean.TRUE;
            };
        }
        if (e instanceof OrExpression) {
            Node l = compile(((BinaryExpression) e).getLeftExpression());
            Node r = compile(((BinaryExpression) e).getRightExpression());
            return c -> {
                Object a = l.ev(c);
                if (truth(a)) {
                    return true;
                }
                Object b = r.ev(c);
                if (truth(b)) {
                    return true;
                }
                return a == null || b == null ? null : Boolean.FALSE;
            };
        }
        if (e instanceof LikeExpression) {
            LikeExpression le = (LikeExpression) e;
            Node l = compile(le.getLeftExpression());
            Node r = compile(le.getRightExpression());
            boolean not = le.isNot();
            return c -> {
                Object v = l.ev(c);
                Object p = r.ev(c);
                if (v == null || p == null) {
                    return null;
                }
                return Values.like(v, Values.toStr(p)) != not;
            };
        }
        if (e instanceof IsNullExpression) {
            Node l = compile(((IsNullExpression) e).getLeftExpression());
            boolean not = ((IsNullExpression) e).isNot();
            return c -> (l.ev(c) == null) != not;
        }
        if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            Node l = compile(in.getLeftExpression());
            List<Node> list = new ArrayList<>();
            Expression right = in.getRightExpression();
            if (right instanceof ExpressionList) {
                for (Expression x : ((ExpressionList<?>) right)) {
                    list.add(compile(x));
                }
            } else {
                list.add(compile(right));
            }
            boolean not = in.isNot();
            return c -> {
                Object v = l.ev(c);
                if (v == null) {
                    return null;
                }
                for (Node n : list) {
                    for (Object o : flatten(n.ev(c))) {
                        if (o != null && Values.eq(v, o)) {
                            return !not;
                        }
                    }
                }
                // Null items in the list are skipped. So 2 NOT IN (1, null) gives true and 2 IN
                // (1, null) gives false, where standard SQL gives unknown (null) for both.
                return not;
            };
        }
        if (e instanceof EqualsTo || e instanceof NotEqualsTo || e instanceof GreaterThan
                || e instanceof GreaterThanEquals || e instanceof MinorThan || e instanceof MinorThanEquals) {
            Node l = compile(((BinaryExpression) e).getLeftExpression());
            Node r = compile(((BinaryExpression) e).getRightExpression());
            return comparison(e, l, r);
        }
        if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication
                || e instanceof Division) {
            Node l = compile(((BinaryExpression) e).getLeftExpression());
            Node r = compile(((BinaryExpression) e).getRightExpression());
            char op = e instanceof Addition ? '+' : e instanceof Subtraction ? '-' : e instanceof Multiplication ? '*'
                    : '/';
            return c -> arith(op, l.ev(c), r.ev(c));
        }
        if (e instanceof CaseExpression) {
            CaseExpression ce = (CaseExpression) e;
            Node sw = ce.getSwitchExpression() == null ? null : compile(ce.getSwitchExpression());
            List<Node[]> whens = new ArrayList<>();
            for (WhenClause w : ce.getWhenClauses()) {
                whens.add(new Node[] {compile(w.getWhenExpression()), compile(w.getThenExpression())});
            }
            Node els = ce.getElseExpression() == null ? null : compile(ce.getElseExpression());
            return c -> {
                Object s = sw == null ? null : sw.ev(c);
                for (Node[] w : whens) {
                    Object wv = w[0].ev(c);
                    if (sw == null ? truth(wv) : s != null && wv != null && Values.eq(s, wv)) {
                        return w[1].ev(c);
                    }
                }
                return els == null ? null : els.ev(c);
            };
        }
        if (e instanceof CastExpression) {
            CastExpression ce = (CastExpression) e;
            Node l = compile(ce.getLeftExpression());
            String type = ce.getColDataType().getDataType().toLowerCase(Locale.ROOT);
            return c -> cast(l.ev(c), type);
        }
        throw new UnsupportedOperationException("Expression not supported by the stand-in: " + e + " in " + text);
    }

    private static Node comparison(Expression e, Node l, Node r) {
        if (e instanceof EqualsTo) {
            return c -> {
                Object a = l.ev(c);
                Object b = r.ev(c);
                return a == null || b == null ? null : (Object) Values.eq(a, b);
            };
        }
        if (e instanceof NotEqualsTo) {
            return c -> {
                Object a = l.ev(c);
                Object b = r.ev(c);
                return a == null || b == null ? null : (Object) !Values.eq(a, b);
            };
        }
        int want = e instanceof GreaterThan ? 1 : e instanceof GreaterThanEquals ? 2 : e instanceof MinorThan ? -1 : -2;
        return c -> {
            Object a = l.ev(c);
            Object b = r.ev(c);
            if (a == null || b == null) {
                return null;
            }
            int cmp = Values.compare(a, b);
            switch (want) {
                case 1:
                    return cmp > 0;
                case 2:
                    return cmp >= 0;
                case -1:
                    return cmp < 0;
                default:
                    return cmp <= 0;
            }
        };
    }

    // ---------------------------------------------------------------- values

    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        Boolean b = Values.toBool(v);
        return b != null && b;
    }

    /** A collection or array as a list of its items; any other value as a list of itself. */
    public static List<Object> flatten(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            List<Object> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
            return out;
        }
        return Collections.singletonList(v);
    }

    private static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (v instanceof Long) {
            return -(Long) v;
        }
        return Values.toBigDecimal(v).negate();
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /** Arithmetic: whole numbers stay whole (Integer, else Long), any other number makes a BigDecimal; + of a text joins. */
    private static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            if (a == null || b == null) {
                return null;
            }
            return Values.toStr(a) + Values.toStr(b);
        }
        if (a == null || b == null) {
            return null;
        }
        if (integral(a) && integral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r = op == '+' ? x + y : op == '-' ? x - y : x * y;
            return a instanceof Integer && b instanceof Integer && r == (int) r ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                BigDecimal q = x.divide(y, MathContext.DECIMAL128);
                return integral(a) && integral(b) && q.stripTrailingZeros().scale() <= 0 ? (Object) q.longValue() : q;
        }
    }

    private static Class<?> castClass(String type) {
        switch (type) {
            case "long":
            case "bigint":
                return Long.class;
            case "int":
            case "integer":
            case "smallint":
                return Integer.class;
            case "double":
            case "float":
                return Double.class;
            case "boolean":
            case "bool":
                return Boolean.class;
            case "date":
            case "datetime":
            case "timestamp":
                return Date.class;
            case "bigdecimal":
            case "decimal":
            case "numeric":
            case "number":
                return BigDecimal.class;
            default:
                return String.class;
        }
    }

    /** cast(x as Long|Integer|BigDecimal|String|Date|...). */
    public static Object cast(Object v, String type) {
        if (v == null) {
            return null;
        }
        type = type.toLowerCase(Locale.ROOT);
        switch (type) {
            case "long":
            case "bigint":
                return Values.toLong(v);
            case "int":
            case "integer":
            case "smallint":
                Long l = Values.toLong(v);
                return l == null ? null : l.intValue();
            case "bigdecimal":
            case "decimal":
            case "numeric":
            case "number":
                return Values.toBigDecimal(v);
            case "double":
            case "float":
                BigDecimal d = Values.toBigDecimal(v);
                return d == null ? null : d.doubleValue();
            case "boolean":
            case "bool":
                return Values.toBool(v);
            case "date":
            case "datetime":
            case "timestamp":
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                return parseDate(Values.toStr(v));
            default:
                if (type.startsWith("varchar") || type.startsWith("char") || type.startsWith("nvarchar")
                        || type.equals("string") || type.equals("text")) {
                    return Values.toStr(v);
                }
                throw new UnsupportedOperationException("Cast not supported by the stand-in: " + type);
        }
    }

    private static Date parseDate(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new java.text.SimpleDateFormat(p).parse(s);
            } catch (java.text.ParseException ignore) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }
}
