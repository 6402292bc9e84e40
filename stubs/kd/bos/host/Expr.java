// Stand-in for the host platform: the one small expression evaluator behind DataSet/formula expressions. Written from this project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Evaluates SQL-like expressions: literals ('text', 12, 1.5, true, false, null), names (dotted paths,
 * looked up through {@code vars}), + - * / %, || (concat), comparisons (= == != <> > >= < <=),
 * and/or/not, is [not] null, [not] in (...), [not] like, [not] between .. and .., case when .. then ..
 * else .. end, cast(x as Type), and a few functions (abs, round, ceil, floor, ifnull/isnull/nvl/coalesce,
 * iif/if, concat, substr/substring, len/length, trim, upper, lower, tostring/str, tonumber, max, min).
 */
public final class Expr {
    public interface Node { Object ev(Function<String, Object> vars); }

    private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();

    private Expr() {}

    public static Object eval(String expr, Function<String, Object> vars) {
        return compile(expr).ev(vars);
    }

    public static Node compile(String expr) {
        return CACHE.computeIfAbsent(expr, e -> {
            Parser p = new Parser(tokenize(e));
            Node n = p.or();
            if (p.i < p.t.size()) throw new IllegalArgumentException("Unexpected '" + p.t.get(p.i) + "' in expression: " + e);
            return n;
        });
    }

    /** The variable names an expression refers to, in order of first use (functions and keywords left out). */
    public static List<String> names(String expr) {
        List<Tok> toks = tokenize(expr);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < toks.size(); k++) {
            Tok t = toks.get(k);
            if (t.kind != 'i' || KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT))) continue;
            if (k + 1 < toks.size() && toks.get(k + 1).text.equals("(")) continue;
            if (k > 0 && toks.get(k - 1).text.equalsIgnoreCase("as")) continue;
            if (!out.contains(t.text)) out.add(t.text);
        }
        return out;
    }

    /** A plain name (identifier or dotted path), as opposed to a computed expression. */
    public static boolean isName(String expr) {
        return expr != null && expr.trim().matches("[\\p{L}_][\\p{L}\\p{N}_.]*") && !KEYWORDS.contains(expr.trim().toLowerCase(Locale.ROOT));
    }

    private static final java.util.Set<String> KEYWORDS = java.util.Set.of("and", "or", "not", "null", "true", "false", "is", "in", "like",
            "between", "case", "when", "then", "else", "end", "as");

    // ---------------------------------------------------------------- value helpers

    public static BigDecimal num(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal b) return b;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Number n) return new BigDecimal(n.toString());
        if (v instanceof Boolean b) return b ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Date d) return BigDecimal.valueOf(d.getTime());
        if (v instanceof Character c) return new BigDecimal(String.valueOf(c));
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        if ("true".equalsIgnoreCase(s)) return BigDecimal.ONE;
        if ("false".equalsIgnoreCase(s)) return BigDecimal.ZERO;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException ex) {
            Object pk = pkOf(v);
            if (pk != v) return num(pk);
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number || v instanceof Boolean) return true;
        if (v instanceof String s) {
            try { new BigDecimal(s.trim()); return true; } catch (NumberFormatException e) { return false; }
        }
        return false;
    }

    /** A data entity (basedata reference) compares by its primary key. */
    private static Object pkOf(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObject d) return d.getPkValue();
        return v;
    }

    public static boolean truthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        if (v instanceof Number) return num(v).signum() != 0;
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || (isNumeric(s) && new BigDecimal(s).signum() != 0);
    }

    /** Orders two values (nulls first): numbers numerically, dates by time, else as text. */
    public static int compare(Object a, Object b) {
        a = pkOf(a);
        b = pkOf(b);
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Date x && b instanceof Date y) return Long.compare(x.getTime(), y.getTime());
        boolean na = a instanceof Number || a instanceof Boolean, nb = b instanceof Number || b instanceof Boolean;
        if ((na && (nb || isNumeric(b))) || (nb && isNumeric(a))) return num(a).compareTo(num(b));
        if (a instanceof Boolean x && b instanceof String) return Boolean.compare(x, truthy(b));
        if (b instanceof Boolean y && a instanceof String) return Boolean.compare(truthy(a), y);
        return a.toString().compareTo(b.toString());
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) return false;
        return compare(a, b) == 0;
    }

    /** Converts a value to a named type: integer, long, decimal, double, string, boolean, date. */
    public static Object cast(Object v, String type) {
        String t = type.toLowerCase(Locale.ROOT).replaceAll("\\(.*\\)", "").trim();
        if (v == null) return null;
        switch (t) {
            case "int": case "integer": case "smallint": case "tinyint": {
                BigDecimal b = num(v); return b == null ? null : b.intValue(); }
            case "long": case "bigint": {
                BigDecimal b = num(v); return b == null ? null : b.longValue(); }
            case "decimal": case "bigdecimal": case "number": case "numeric":
                return num(v);
            case "double": case "float": {
                BigDecimal b = num(v); return b == null ? null : b.doubleValue(); }
            case "string": case "varchar": case "nvarchar": case "char": case "nchar": case "text":
                return v instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : String.valueOf(pkOf(v));
            case "boolean": case "bool":
                return truthy(v);
            case "date": case "datetime": case "timestamp":
                if (v instanceof Date) return v;
                if (v instanceof Number n) return new Date(n.longValue());
                try {
                    String s = v.toString().trim();
                    return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("Not a date: " + v);
                }
            default:
                throw new IllegalArgumentException("Unknown cast type: " + type);
        }
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String) && !(isNumeric(a) && isNumeric(b))) return a.toString() + b;
        boolean ints = isIntegral(a) && isIntegral(b);
        if (ints && op != '/') {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            long r = switch (op) { case '+' -> x + y; case '-' -> x - y; case '*' -> x * y; default -> y == 0 ? 0 : x % y; };
            if (op == '%' && y == 0) return null;
            return a instanceof Integer && b instanceof Integer && r == (int) r ? (Object) (int) r : (Object) r;
        }
        BigDecimal x = num(a), y = num(b);
        if (x == null || y == null) return null;
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '%': return y.signum() == 0 ? null : x.remainder(y);
            default:
                if (y.signum() == 0) return null;
                BigDecimal r = x.divide(y, MathContext.DECIMAL128);
                return r.scale() > 10 ? r.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros() : r;
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(pkOf(v))).matches();
    }

    private static Object call(String fn, List<Object> a) {
        switch (fn) {
            case "abs": { BigDecimal b = num(a.get(0)); return b == null ? null : b.abs(); }
            case "round": { BigDecimal b = num(a.get(0)); return b == null ? null : b.setScale(a.size() > 1 ? num(a.get(1)).intValue() : 0, RoundingMode.HALF_UP); }
            case "ceil": case "ceiling": { BigDecimal b = num(a.get(0)); return b == null ? null : b.setScale(0, RoundingMode.CEILING); }
            case "floor": { BigDecimal b = num(a.get(0)); return b == null ? null : b.setScale(0, RoundingMode.FLOOR); }
            case "ifnull": case "isnull": case "nvl": case "coalesce":
                for (Object o : a) if (o != null) return o;
                return null;
            case "concat": {
                StringBuilder sb = new StringBuilder();
                for (Object o : a) if (o != null) sb.append(o);
                return sb.toString(); }
            case "substr": case "substring": {
                if (a.get(0) == null) return null;
                String s = a.get(0).toString();
                int from = Math.max(0, num(a.get(1)).intValue() - 1);
                int to = a.size() > 2 ? Math.min(s.length(), from + num(a.get(2)).intValue()) : s.length();
                return from >= s.length() ? "" : s.substring(from, to); }
            case "len": case "length": return a.get(0) == null ? null : a.get(0).toString().length();
            case "trim": return a.get(0) == null ? null : a.get(0).toString().trim();
            case "upper": return a.get(0) == null ? null : a.get(0).toString().toUpperCase(Locale.ROOT);
            case "lower": return a.get(0) == null ? null : a.get(0).toString().toLowerCase(Locale.ROOT);
            case "tostring": case "str": case "to_char": return a.get(0) == null ? null : cast(a.get(0), "string");
            case "tonumber": case "to_number": return num(a.get(0));
            case "max": case "greatest": {
                Object m = null;
                for (Object o : a) if (o != null && (m == null || compare(o, m) > 0)) m = o;
                return m; }
            case "min": case "least": {
                Object m = null;
                for (Object o : a) if (o != null && (m == null || compare(o, m) < 0)) m = o;
                return m; }
            default: throw new IllegalArgumentException("Unknown function: " + fn);
        }
    }

    // ---------------------------------------------------------------- tokenizer

    private record Tok(char kind, String text, Object value) { // kind: n=number s=string i=ident o=operator
        @Override public String toString() { return text; }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && s.charAt(j + 1) == c) { sb.append(c); j += 2; continue; }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                out.add(new Tok('s', sb.toString(), sb.toString()));
                i = j + 1;
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                String t = s.substring(i, j);
                Object v;
                if (t.contains(".")) v = new BigDecimal(t);
                else {
                    long l = Long.parseLong(t);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) { v = ((Number) v).longValue(); j++; }
                out.add(new Tok('n', t, v));
                i = j;
                continue;
            }
            if (Character.isLetter(c) || c == '_' || c == '@' || c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
                out.add(new Tok('i', s.substring(i, j), null));
                i = j;
                continue;
            }
            String two = i + 1 < n ? s.substring(i, i + 2) : "";
            if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==") || two.equals("||") || two.equals("&&")) {
                out.add(new Tok('o', two, null));
                i += 2;
                continue;
            }
            if ("()+-*/%=<>,?!".indexOf(c) >= 0) {
                out.add(new Tok('o', String.valueOf(c), null));
                i++;
                continue;
            }
            throw new IllegalArgumentException("Bad character '" + c + "' in expression: " + s);
        }
        return out;
    }

    // ---------------------------------------------------------------- parser (builds a tree of nodes)

    private static final class Parser {
        final List<Tok> t;
        int i;
        int param;

        Parser(List<Tok> t) { this.t = t; }

        Tok peek() { return i < t.size() ? t.get(i) : null; }

        boolean isKw(String kw) {
            Tok k = peek();
            return k != null && k.kind == 'i' && k.text.equalsIgnoreCase(kw);
        }

        boolean isOp(String op) {
            Tok k = peek();
            return k != null && k.kind == 'o' && k.text.equals(op);
        }

        boolean isKwAt(int at, String kw) {
            return at < t.size() && t.get(at).kind == 'i' && t.get(at).text.equalsIgnoreCase(kw);
        }

        void expectOp(String op) {
            if (!isOp(op)) throw new IllegalArgumentException("Expected '" + op + "' but got '" + peek() + "'");
            i++;
        }

        void expectKw(String kw) {
            if (!isKw(kw)) throw new IllegalArgumentException("Expected '" + kw + "' but got '" + peek() + "'");
            i++;
        }

        Node or() {
            Node l = and();
            while (isKw("or")) {
                i++;
                Node a = l, b = and();
                l = v -> truthy(a.ev(v)) || truthy(b.ev(v));
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (isKw("and") || isOp("&&")) {
                i++;
                Node a = l, b = not();
                l = v -> truthy(a.ev(v)) && truthy(b.ev(v));
            }
            return l;
        }

        Node not() {
            if (isKw("not") || isOp("!")) {
                i++;
                Node a = not();
                return v -> !truthy(a.ev(v));
            }
            return cmp();
        }

        Node cmp() {
            Node l = add();
            Tok k = peek();
            if (k == null) return l;
            if (k.kind == 'o' && List.of("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(k.text)) {
                i++;
                Node r = add();
                Node a = l;
                switch (k.text) {
                    case "=": case "==": return v -> eq(a.ev(v), r.ev(v));
                    case "!=": case "<>": return v -> { Object x = a.ev(v), y = r.ev(v); return x != null && y != null && !eq(x, y); };
                    case ">": return v -> { Object x = a.ev(v), y = r.ev(v); return x != null && y != null && compare(x, y) > 0; };
                    case ">=": return v -> { Object x = a.ev(v), y = r.ev(v); return x != null && y != null && compare(x, y) >= 0; };
                    case "<": return v -> { Object x = a.ev(v), y = r.ev(v); return x != null && y != null && compare(x, y) < 0; };
                    default: return v -> { Object x = a.ev(v), y = r.ev(v); return x != null && y != null && compare(x, y) <= 0; };
                }
            }
            if (isKw("is")) {
                i++;
                boolean neg = false;
                if (isKw("not")) { neg = true; i++; }
                expectKw("null");
                Node a = l;
                boolean ng = neg;
                return v -> (a.ev(v) == null) != ng;
            }
            boolean neg = false;
            if (isKw("not") && (isKwAt(i + 1, "in") || isKwAt(i + 1, "like") || isKwAt(i + 1, "between"))) { neg = true; i++; }
            boolean ng = neg;
            Node a = l;
            if (isKw("in")) {
                i++;
                expectOp("(");
                List<Node> items = new ArrayList<>();
                if (!isOp(")")) {
                    items.add(or());
                    while (isOp(",")) { i++; items.add(or()); }
                }
                expectOp(")");
                return v -> {
                    Object x = a.ev(v);
                    if (x == null) return false;
                    for (Node it : items) if (eq(x, it.ev(v))) return !ng;
                    return ng;
                };
            }
            if (isKw("like")) {
                i++;
                Node p = add();
                return v -> { Object x = a.ev(v); return x != null && like(x, p.ev(v)) != ng; };
            }
            if (isKw("between")) {
                i++;
                Node lo = add();
                expectKw("and");
                Node hi = add();
                return v -> {
                    Object x = a.ev(v), y = lo.ev(v), z = hi.ev(v);
                    if (x == null || y == null || z == null) return false;
                    return (compare(x, y) >= 0 && compare(x, z) <= 0) != ng;
                };
            }
            return l;
        }

        Node add() {
            Node l = mul();
            while (isOp("+") || isOp("-") || isOp("||")) {
                String op = peek().text;
                i++;
                Node a = l, b = mul();
                if (op.equals("||")) l = v -> { Object x = a.ev(v), y = b.ev(v); return x == null || y == null ? null : String.valueOf(x) + y; };
                else { char c = op.charAt(0); l = v -> arith(c, a.ev(v), b.ev(v)); }
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                char c = peek().text.charAt(0);
                i++;
                Node a = l, b = unary();
                l = v -> arith(c, a.ev(v), b.ev(v));
            }
            return l;
        }

        Node unary() {
            if (isOp("-")) {
                i++;
                Node a = unary();
                return v -> { Object x = a.ev(v); return x == null ? null : arith('-', isIntegral(x) ? (Object) 0 : BigDecimal.ZERO, x); };
            }
            if (isOp("+")) { i++; return unary(); }
            return primary();
        }

        Node primary() {
            Tok k = peek();
            if (k == null) throw new IllegalArgumentException("Unexpected end of expression");
            i++;
            if (k.kind == 'n' || k.kind == 's') { Object c = k.value; return v -> c; }
            if (k.kind == 'o') {
                if (k.text.equals("(")) { Node n = or(); expectOp(")"); return n; }
                if (k.text.equals("?")) { String name = "?" + (param++); return v -> v.apply(name); }
                throw new IllegalArgumentException("Unexpected '" + k.text + "'");
            }
            String w = k.text.toLowerCase(Locale.ROOT);
            switch (w) {
                case "null": return v -> null;
                case "true": return v -> Boolean.TRUE;
                case "false": return v -> Boolean.FALSE;
                case "case": return caseExpr();
                default: break;
            }
            if (isOp("(")) {
                i++;
                if (w.equals("cast")) {
                    Node a = or();
                    expectKw("as");
                    StringBuilder type = new StringBuilder(peek().text);
                    i++;
                    if (isOp("(")) { // varchar(20), decimal(23,10)
                        while (!isOp(")")) i++;
                        i++;
                    }
                    expectOp(")");
                    String ty = type.toString();
                    return v -> cast(a.ev(v), ty);
                }
                List<Node> args = new ArrayList<>();
                if (!isOp(")")) {
                    args.add(or());
                    while (isOp(",")) { i++; args.add(or()); }
                }
                expectOp(")");
                if (w.equals("iif") || w.equals("if")) {
                    return v -> truthy(args.get(0).ev(v)) ? args.get(1).ev(v) : args.get(2).ev(v);
                }
                return v -> {
                    List<Object> vals = new ArrayList<>(args.size());
                    for (Node a : args) vals.add(a.ev(v));
                    return call(w, vals);
                };
            }
            String name = k.text;
            return v -> v.apply(name);
        }

        Node caseExpr() {
            Node subject = isKw("when") ? null : or();
            List<Node[]> arms = new ArrayList<>();
            while (isKw("when")) {
                i++;
                Node c = or();
                expectKw("then");
                arms.add(new Node[] {c, or()});
            }
            Node other = null;
            if (isKw("else")) { i++; other = or(); }
            expectKw("end");
            Node els = other;
            return v -> {
                Object s = subject == null ? null : subject.ev(v);
                for (Node[] arm : arms) {
                    Object c = arm[0].ev(v);
                    if (subject == null ? truthy(c) : eq(s, c)) return arm[1].ev(v);
                }
                return els == null ? null : els.ev(v);
            };
        }
    }
}
