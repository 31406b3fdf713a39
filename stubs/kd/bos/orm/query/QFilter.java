// Stand-in of the host platform: a query condition (property, operator, value) combined with
// and / or, evaluated in memory on DynamicObjects; property paths follow references and entries.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/**
 * Decides in memory whether a DynamicObject meets a condition rather than building a query. A
 * filter is met when any value Store.values reads along its property path matches. Its and/or
 * nests fold strictly left to right, so a.and(b).or(c) means (a and b) or c. QFilter.of keeps an
 * expression's grouping by wrapping each step in a "1 = 1" filter. The serialized form is fastjson
 * text holding the property, operator, value and nests.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    public static final String large_than = QCP.large_than;
    public static final String large_equals = QCP.large_equals;
    public static final String less_than = QCP.less_than;
    public static final String less_equals = QCP.less_equals;
    public static final String like = QCP.like;
    public static final String in = QCP.in;
    public static final String not_in = QCP.not_in;
    public static final String is_null = QCP.is_null;
    public static final String is_notnull = QCP.is_notnull;

    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined to this one, applied left to right: "and" / "or" with a filter. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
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

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the object meets this filter. */
    public boolean test(DynamicObject obj) {
        return test(obj, null);
    }

    /** As test(obj), with entry paths "entry.field" read from the given row of each bound entry. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        boolean result = matchSelf(obj, boundRows);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, boundRows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** True when the object meets all filters (null entries ignored). */
    public static boolean testAll(DynamicObject obj, Map<String, DynamicObject> boundRows, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject obj, Map<String, DynamicObject> boundRows) {
        if (property == null) {
            return true;
        }
        if ("1".equals(property)) {
            // the constant conditions "1 = 1" and "1 != 1"
            return matches(1);
        }
        for (Object v : Store.values(obj, property.trim(), boundRows)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return v != null && compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return v != null && inValues(v);
            case "not in":
                return v != null && !inValues(v);
            case "like":
                return v != null && likePattern().matcher(v.toString()).matches();
            case "not like":
                return v != null && !likePattern().matcher(v.toString()).matches();
            case "ftlike":
            case "match":
                // Here ftlike and match are a plain substring test with the % signs removed, not
                // the full-text search the platform runs in the database.
                return v != null && value != null && v.toString().contains(value.toString().replace("%", ""));
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object item : items(value)) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? List.of() : List.of(value);
    }

    private Pattern likePattern() {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** Compares a stored value with a filter value: numbers, booleans and dates by value, else as text. */
    static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static long time(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o.toString().trim();
        try {
            return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A filter from an expression such as "(a.b = ? OR (c = ? AND d in (?)))": comparisons with ?
     * parameters or literals ('text', numbers), is [not] null, joined by AND / OR and parentheses.
     */
    public static QFilter of(String expression, Object... params) {
        return new ExprParser(expression, params).parse();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = new JSONObject();
            n.put("op", nest[0]);
            n.put("f", ((QFilter) nest[1]).toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray list = json.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject n = list.getJSONObject(i);
                f.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("f"))});
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }

    /** Parser of the expressions given to QFilter.of. */
    private static final class ExprParser {

        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        ExprParser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = Pattern.compile("'[^']*'|[()?,]|<>|!=|>=|<=|[=<>]|[^\\s()?,=<>!']+").matcher(text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        QFilter parse() {
            QFilter f = orExpr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in filter expression");
            }
            return f;
        }

        private QFilter orExpr() {
            QFilter f = andExpr();
            while (peek("or")) {
                pos++;
                f = new QFilter("1", "=", 1).and(f).or(andExpr());
            }
            return f;
        }

        private QFilter andExpr() {
            QFilter f = factor();
            while (peek("and")) {
                pos++;
                f = new QFilter("1", "=", 1).and(f).and(factor());
            }
            return f;
        }

        private QFilter factor() {
            if (peek("(")) {
                pos++;
                QFilter f = orExpr();
                expect(")");
                return f;
            }
            String prop = tokens.get(pos++);
            String op = tokens.get(pos++).toLowerCase();
            if ("is".equals(op)) {
                boolean not = peek("not");
                if (not) {
                    pos++;
                }
                expect("null");
                return new QFilter(prop, not ? QCP.is_notnull : QCP.is_null);
            }
            if ("not".equals(op)) {
                op = "not " + tokens.get(pos++).toLowerCase();
            }
            if (op.endsWith("in")) {
                expect("(");
                List<Object> values = new ArrayList<>();
                while (!peek(")")) {
                    Object v = value();
                    if (v instanceof Collection || v instanceof Object[]) {
                        values.addAll(items(v));
                    } else {
                        values.add(v);
                    }
                    if (peek(",")) {
                        pos++;
                    }
                }
                expect(")");
                return new QFilter(prop, op, values);
            }
            return new QFilter(prop, op, value());
        }

        private Object value() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            return number(t) != null ? number(t) : t;
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
        }

        private void expect(String token) {
            if (!peek(token)) {
                throw new IllegalArgumentException("expected '" + token + "' in filter expression");
            }
            pos++;
        }
    }
}
