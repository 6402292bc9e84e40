// Stand-in for the host platform: a query filter (property path, compare op, value) joined with and/or, evaluated in memory. Written from this project's calls.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements java.io.Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter f) { if (f != null) nests.add(new Object[] {"and", f}); return this; }
    public QFilter or(QFilter f) { if (f != null) nests.add(new Object[] {"or", f}); return this; }
    public QFilter and(String p, String cp, Object v) { return and(new QFilter(p, cp, v)); }
    public QFilter or(String p, String cp, Object v) { return or(new QFilter(p, cp, v)); }
    public QFilter[] toArray() { return new QFilter[] {this}; }

    /** every property path this filter (and its nests) reads */
    public void paths(Collection<String> out) {
        if (!isLiteral(property)) out.add(property);
        for (Object[] n : nests) ((QFilter) n[1]).paths(out);
    }

    /** evaluates this filter and its and/or nests (left to right) with `vars` giving the value at a path */
    public boolean test(Function<String, Object> vars) {
        boolean r = self(vars);
        for (Object[] n : nests) {
            boolean and = n[0].equals("and");
            if (and && !r || !and && r) continue;
            r = ((QFilter) n[1]).test(vars);
        }
        return r;
    }

    private static boolean isLiteral(String p) { return p.isEmpty() || Character.isDigit(p.charAt(0)) || p.charAt(0) == '\'' || p.charAt(0) == '-'; }

    private boolean self(Function<String, Object> vars) {
        Object left = isLiteral(property) ? literal(property) : vars.apply(property);
        switch (cp) {
            case "=": return eq(left, value);
            case "!=": case "<>": return !eq(left, value);
            case ">": return compare(left, value) > 0;
            case ">=": return compare(left, value) >= 0;
            case "<": return compare(left, value) < 0;
            case "<=": return compare(left, value) <= 0;
            case "in": return in(left, value);
            case "not in": return !in(left, value);
            case "like": return like(left, value);
            case "not like": return !like(left, value);
            // The platform's ftlike and match are full-text searches, but here they are only a
            // substring test with every % removed. For example, 'ab%' matches any text that
            // contains ab.
            case "ftlike": case "match": return text(left).contains(text(value).replace("%", ""));
            case "is null": return isNullValue(left);
            case "is not null": return !isNullValue(left);
            default: throw new IllegalArgumentException("QFilter compare op not supported: " + cp);
        }
    }

    private static Object literal(String p) {
        if (p.startsWith("'")) return p.replace("'", "");
        try { return new BigDecimal(p); } catch (NumberFormatException e) { return p; }
    }

    private static boolean isNullValue(Object v) { return v == null || v instanceof DynamicObject d && d.getPkValue() == null; }

    /** the comparable form of a value: references by id, numbers as BigDecimal, texts as strings */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject d) v = d.getPkValue();
        if (v instanceof ILocaleString l) v = l.getLocaleValue();
        if (v instanceof Enum<?> e) v = e.name();
        if (v instanceof Character c) v = c.toString();
        if (v instanceof BigDecimal b) return b.stripTrailingZeros();
        if (v instanceof Number n) return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue()).stripTrailingZeros() : BigDecimal.valueOf(n.longValue());
        return v;
    }

    public static boolean eq(Object a, Object b) {
        a = norm(a); b = norm(b);
        if (a == null || b == null) return a == b || blank(a) && blank(b);
        if (a.equals(b)) return true;
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) return x.compareTo(y) == 0;
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = num(a), y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) return bool(a) == bool(b);
        if (a instanceof Date x && b instanceof Date y) return x.getTime() == y.getTime();
        return a.toString().equals(b.toString());
    }

    private static boolean blank(Object v) { return v == null || "".equals(v); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a); b = norm(b);
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = num(a), y = num(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Date x && b instanceof Date y) return x.compareTo(y);
        if (a instanceof Date || b instanceof Date) {
            Date x = com.alibaba.fastjson.util.TypeUtils.castToDate(a), y = com.alibaba.fastjson.util.TypeUtils.castToDate(b);
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(bool(a), bool(b));
        if (a.getClass() == b.getClass() && a instanceof Comparable c) return c.compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal b) return b;
        if (v instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        try { return new BigDecimal(v.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof BigDecimal n) return n.signum() != 0;
        return v != null && (v.toString().equals("1") || v.toString().equalsIgnoreCase("true"));
    }

    private static boolean in(Object left, Object set) {
        for (Object o : items(set)) if (eq(left, o)) return true;
        return false;
    }

    /** the members of an in-list: a collection, an array (also primitive) or one value */
    public static List<Object> items(Object set) {
        List<Object> out = new ArrayList<>();
        if (set == null) return out;
        if (set instanceof Collection<?> c) out.addAll(c);
        else if (set.getClass().isArray()) for (int i = 0; i < Array.getLength(set); i++) out.add(Array.get(set, i));
        else if (set instanceof String s && s.contains(",")) for (String x : s.split(",")) out.add(x.trim());
        else out.add(set);
        return out;
    }

    private static String text(Object v) { v = norm(v); return v == null ? "" : v instanceof BigDecimal b ? b.toPlainString() : v.toString(); }

    private static boolean like(Object left, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : text(pattern).toCharArray()) {
            if (ch == '%') re.append(".*"); else if (ch == '_') re.append('.'); else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text(left)).matches();
    }

    @Override public String toString() {
        StringBuilder s = new StringBuilder(property).append(' ').append(cp);
        if (value != null) s.append(' ').append(value.getClass().isArray() ? items(value).toString() : value instanceof String ? "'" + value + "'" : String.valueOf(value));
        for (Object[] n : nests) s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return s.toString();
    }
}
